/*
 * Picks one of four screens from the AuthUiState collected from AuthViewModel: sign-in or account,
 * an update notice, the dashboard, or the plan screen. Two saveable values steer the choice
 * alongside that state. showAccount forces the account screen, and seenLoginEventId lets each new
 * sign-in event close it once. When dashboard access is lost, Turbo Boost in TetherViewModel is
 * switched off. The rest of the file holds pieces the sign-in, plan and update screens share: a
 * scrolling column, a dismissible error line and the legal footer with its dialog.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.ComplianceFooter
import com.example.ui.components.LegalComplianceDialog
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.TurboAmber
import com.example.viewmodel.AuthUiState
import com.example.viewmodel.AuthViewModel
import com.example.viewmodel.TetherViewModel

/**
 * Signed out: the sign-in screen. Signed in: the account panel, or (after a sign-in, or "Open
 * Accelerator Dashboard") what the account routes to: update required, the dashboard (subscribed
 * or previewing), otherwise the plan screen.
 */
@Composable
fun HomeScreen(viewModel: TetherViewModel, authViewModel: AuthViewModel) {
    val uiState by authViewModel.uiState.collectAsState()
    // This starts as true, so a signed-in user first sees the account panel. It becomes false on a
    // new sign-in event or on the account screen's open-dashboard callback, and true again from
    // the dashboard's account button.
    var showAccount by rememberSaveable { mutableStateOf(true) }
    // The value is seeded with the id present at first composition, so an id that already existed
    // is not treated as a new sign-in. Because it is saveable, a restored screen does not replay
    // an old event either.
    var seenLoginEventId by rememberSaveable { mutableLongStateOf(uiState.loginEventId) }

    // Each sign-in, registration or Google sign-in bumps loginEventId: go straight on, so the
    // dashboard preview started by the sign-in is seen.
    LaunchedEffect(uiState.loginEventId) {
        // The comparison matters because the effect also runs on first composition, when the ids
        // are equal and nothing happens. For example, a change from 3 to 4 stores 4 and hides the
        // account screen once.
        if (uiState.loginEventId != seenLoginEventId) {
            seenLoginEventId = uiState.loginEventId
            showAccount = false
        }
    }

    // The dashboard requires a signed-in user, no required update, and either a subscription or a
    // running preview. When a preview ends without a subscription, this becomes false.
    val dashboardAllowed = uiState.isLoggedIn && !uiState.isUpdateRequired &&
        (uiState.isSubscriptionActive || uiState.isDashboardPreviewActive)
    // Turbo Boost belongs to the dashboard: it stops when access to the dashboard ends.
    LaunchedEffect(dashboardAllowed) {
        // The effect also runs on first composition, so disableTurboBoost is called as soon as the
        // screen appears without access, not only when access is lost.
        if (!dashboardAllowed) viewModel.disableTurboBoost()
    }

    when {
        // The branch order is the priority. Signed out or showAccount overrides everything. Next
        // comes the update notice, which blocks the dashboard even for subscribers, then the
        // dashboard. The plan screen is the fallback.
        !uiState.isLoggedIn || showAccount -> AuthScreen(
            authViewModel = authViewModel,
            onOpenDashboard = { showAccount = false }
        )
        uiState.isUpdateRequired -> UpdateRequiredScreen(
            uiState = uiState,
            onCheckAgain = authViewModel::checkAppVersionRequirements
        )
        dashboardAllowed -> DashboardScreen(
            viewModel = viewModel,
            authUiState = uiState,
            onEndPreview = authViewModel::endDashboardPreviewEarly,
            onOpenAccount = { showAccount = true }
        )
        else -> PlanPurchaseScreen(authViewModel = authViewModel)
    }
}

@Composable
private fun UpdateRequiredScreen(uiState: AuthUiState, onCheckAgain: () -> Unit) {
    val context = LocalContext.current
    ScreenColumn {
        Text(
            text = "Update Required",
            modifier = Modifier.testTag("update_required_title"),
            color = TurboAmber,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "Your app version ${uiState.userCurrentVersion} is no longer supported. " +
                "Please update to version ${uiState.activeAppVersion.versionName} to continue.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = uiState.updateUrl,
            modifier = Modifier.testTag("update_url"),
            color = ElectricCyan,
            style = MaterialTheme.typography.bodySmall
        )
        Button(
            onClick = {
                runCatching {
                    // runCatching catches a failure to start the activity, such as no app able to
                    // handle the view intent, so the tap does nothing instead of crashing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uiState.updateUrl)))
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("update_button"),
            colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
        ) {
            Text(text = "Download Update", fontWeight = FontWeight.Bold)
        }
        // The button is disabled while a version check runs, and for that time a small spinner
        // appears before its label.
        OutlinedButton(
            onClick = onCheckAgain,
            modifier = Modifier.fillMaxWidth().testTag("check_again_button"),
            enabled = !uiState.isCheckingVersion
        ) {
            if (uiState.isCheckingVersion) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text("Check again")
        }
    }
}

/** The scrolling full-screen column that the sign-in, plan and update screens stand in. */
@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so the 20dp margin scrolls with the content. Content
    // taller than the screen scrolls inside the full-size column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/** An error line with its dismiss icon, as the sign-in and plan screens show it. */
@Composable
internal fun DismissibleError(message: String, tag: String, dismissTag: String, onDismiss: () -> Unit, icon: @Composable () -> Unit) {
    // The caller supplies both test tags and the icon used as the IconButton content, so each
    // screen keeps its own tags.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = message,
            modifier = Modifier.weight(1f).testTag(tag),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
        IconButton(onClick = onDismiss, modifier = Modifier.testTag(dismissTag), content = icon)
    }
}

/** The Legal & Compliance footer and the dialog it opens, refreshing the policies from the server. */
@Composable
internal fun LegalFooter(uiState: AuthUiState, authViewModel: AuthViewModel) {
    // The flag uses remember, not rememberSaveable, so the dialog is closed again when its state
    // is recreated. Opening the dialog only sets this flag; policies are refreshed only through
    // the dialog's onRefresh.
    var showLegal by remember { mutableStateOf(false) }
    ComplianceFooter(onOpenLegal = { showLegal = true })

    if (showLegal) {
        LegalComplianceDialog(
            onDismiss = { showLegal = false },
            email = uiState.appConfig.supportEmail,
            policies = uiState.legalPolicies,
            loading = uiState.isLoadingLegalPolicies,
            onRefresh = { authViewModel.refreshLegalCompliancePolicies() }
        )
    }
}
