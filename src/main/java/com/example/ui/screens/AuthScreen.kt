/*
 * Builds the sign-in screen from the uiState flow of AuthViewModel and recomposes whenever that
 * flow emits. isLoggedIn picks the branch: when signed out it shows SignInForm and
 * ServerSettingsPanel, and when signed in it shows AccountPanel. LegalFooter follows in both
 * cases. The view model owns form inputs, loading flags and messages, and each action here is
 * forwarded to it. Only small UI details are kept locally, such as whether the settings panel is
 * expanded and the worker URL being edited. Google sign-in passes through the view model twice:
 * once to launch the account chooser and once to report the chooser's result.
 */
package com.example.ui.screens

import android.accounts.AccountManager
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.cloudflare.GoogleAuthManager
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.SpeedGreen
import com.example.viewmodel.AuthUiState
import com.example.viewmodel.AuthViewModel
import java.util.Locale

/**
 * Signed out: the sign-in / register form, Google sign-in and the server settings panel.
 * Signed in: the account panel with "Open Accelerator Dashboard" and, when allowed, "Log Out".
 */
@Composable
fun AuthScreen(authViewModel: AuthViewModel, onOpenDashboard: () -> Unit) {
    // collectAsState keeps collecting while this screen is in composition, and each new
    // AuthUiState recomposes the parts that read it.
    val uiState by authViewModel.uiState.collectAsState()

    ScreenColumn {
        Text(
            text = "TurboTether",
            color = ElectricCyan,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )

        // The server settings panel is reachable only while signed out.
        if (uiState.isLoggedIn) {
            AccountPanel(uiState, authViewModel, onOpenDashboard)
        } else {
            SignInForm(uiState, authViewModel)
            ServerSettingsPanel(uiState, authViewModel)
        }

        LegalFooter(uiState, authViewModel)
    }
}

@Composable
private fun SignInForm(uiState: AuthUiState, authViewModel: AuthViewModel) {
    // The cast assumes the composition is hosted in an Activity; in any other context it throws
    // ClassCastException.
    val activity = LocalContext.current as Activity
    // The launcher is registered during composition so it exists before any click. The chooser's
    // result comes back later through this callback.
    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val accountName = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // There are three outcomes. RESULT_OK with a non-blank account name completes sign-in, and
        // RESULT_CANCELED reports a cancel. Anything else, including RESULT_OK with a missing or
        // blank name, reports a failure with a fixed message.
        when {
            result.resultCode == Activity.RESULT_OK && !accountName.isNullOrBlank() ->
                authViewModel.completeGoogleSignIn(accountName)
            result.resultCode == Activity.RESULT_CANCELED -> authViewModel.onGoogleSignInCancelled()
            else -> authViewModel.onGoogleSignInFailed("Google account selection failed. Please try again.")
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (uiState.isRegisterMode) "Create Account" else "Sign In",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // Both fields are controlled: the text comes from uiState and each keystroke goes to
            // the view model, so the field shows the new text only after the view model updates
            // the state.
            OutlinedTextField(
                value = uiState.usernameInput,
                onValueChange = authViewModel::onUsernameChange,
                modifier = Modifier.fillMaxWidth().testTag("username_field"),
                placeholder = ComposableSingletonsAuthScreen.usernamePlaceholder,
                leadingIcon = ComposableSingletonsAuthScreen.usernameLeadingIcon,
                singleLine = true
            )

            OutlinedTextField(
                value = uiState.passwordInput,
                onValueChange = authViewModel::onPasswordChange,
                modifier = Modifier.fillMaxWidth().testTag("password_field"),
                placeholder = ComposableSingletonsAuthScreen.passwordPlaceholder,
                leadingIcon = ComposableSingletonsAuthScreen.passwordLeadingIcon,
                trailingIcon = {
                    IconButton(
                        onClick = authViewModel::togglePasswordVisibility,
                        modifier = Modifier.testTag("password_visibility_toggle")
                    ) {
                        // The icon shows what a tap will do: VisibilityOff while the password is
                        // visible and Visibility while it is masked. The same flag switches the
                        // field between plain text and PasswordVisualTransformation.
                        Icon(
                            imageVector = if (uiState.isPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (uiState.isPasswordVisible) "Hide password" else "Show password"
                        )
                    }
                },
                visualTransformation = if (uiState.isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true
            )

            // The error comes with a dismiss control wired to clearMessages. The success text
            // below has no dismiss and stays until the state drops it.
            uiState.errorMessage?.let { message ->
                DismissibleError(message, "error_message", "dismiss_error_button", authViewModel::clearMessages, ComposableSingletonsAuthScreen.dismissErrorIcon)
            }

            uiState.successMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.testTag("success_message"),
                    color = SpeedGreen,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // One button serves both modes, and isRegisterMode picks its action, label and test
            // tag. It is disabled while isLoading, which blocks a second submit until the first
            // finishes, and it shows a spinner before the label meanwhile.
            Button(
                onClick = { if (uiState.isRegisterMode) authViewModel.register() else authViewModel.login() },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(if (uiState.isRegisterMode) "register_button" else "login_button"),
                enabled = !uiState.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
            ) {
                if (uiState.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = if (uiState.isRegisterMode) "Create Account" else "Sign In",
                    fontWeight = FontWeight.Bold
                )
            }

            // The inverted mode is passed explicitly, computed from the state this composition
            // read, instead of asking the view model to flip it.
            TextButton(
                onClick = { authViewModel.toggleRegisterMode(!uiState.isRegisterMode) },
                modifier = Modifier.fillMaxWidth().testTag("toggle_mode_button")
            ) {
                Text(
                    text = if (uiState.isRegisterMode) "Already have an account? Sign In" else "New here? Create an account",
                    color = ElectricCyan
                )
            }

            // signInWithGoogle receives the activity and a lambda that launches the account
            // chooser through the launcher above, and the result returns to that launcher's when
            // block. The button is disabled while either Google or regular sign-in is loading.
            OutlinedButton(
                onClick = {
                    authViewModel.signInWithGoogle(activity) {
                        googleLauncher.launch(GoogleAuthManager.createGoogleAccountChooserIntent())
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("google_sign_in_button"),
                enabled = !uiState.isGoogleLoading && !uiState.isLoading
            ) {
                if (uiState.isGoogleLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(text = "Sign in with Google", color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

@Composable
private fun ServerSettingsPanel(uiState: AuthUiState, authViewModel: AuthViewModel) {
    // The server config comes from its own flow on the view model, separate from uiState.
    val config by authViewModel.cloudflareConfig.collectAsState()
    // rememberSaveable keeps the expanded flag across configuration changes; it starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Keyed by the stored workerUrl, so when the saved URL changes the edit buffer resets to it.
    // Otherwise typed but unsaved text survives recomposition and configuration changes.
    var workerUrl by rememberSaveable(config.workerUrl) { mutableStateOf(config.workerUrl) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.fillMaxWidth().testTag("server_settings_toggle")
            ) {
                Text(
                    text = "Server settings",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            if (expanded) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = workerUrl,
                        onValueChange = { workerUrl = it },
                        modifier = Modifier.fillMaxWidth().testTag("worker_url_field"),
                        label = { Text("Worker URL") },
                        singleLine = true
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Save passes the current accountId, databaseId and apiToken back
                        // unchanged and replaces only the worker URL with the edited text.
                        Button(
                            onClick = {
                                authViewModel.updateCloudflareConfig(
                                    config.accountId,
                                    config.databaseId,
                                    config.apiToken,
                                    workerUrl
                                )
                            },
                            modifier = Modifier.testTag("save_config_button")
                        ) {
                            Text("Save")
                        }
                        // The test takes no arguments, so the URL typed in the field is not passed
                        // to it; it uses whatever config the view model already holds. The button
                        // is disabled while a test is in progress.
                        OutlinedButton(
                            onClick = authViewModel::testConnectionAndInitTable,
                            modifier = Modifier.testTag("test_connection_button"),
                            enabled = !uiState.isTestingConnection
                        ) {
                            if (uiState.isTestingConnection) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                Spacer(modifier = Modifier.width(8.dp))
                            }
                            Text("Test Connection")
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The health value has three states: true shows a green check, false shows
                        // a red error icon and null shows no icon.
                        when (uiState.isConnectionHealthy) {
                            true -> Icon(Icons.Default.CheckCircle, contentDescription = "Connected", tint = SpeedGreen)
                            false -> Icon(Icons.Default.Error, contentDescription = "Connection failed", tint = MaterialTheme.colorScheme.error)
                            null -> ComposableSingletonsAuthScreen.emptyContent()
                        }
                        uiState.connectionTestStatus?.let { status ->
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = status,
                                modifier = Modifier.weight(1f).testTag("connection_status"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Latency is printed with no decimals in US locale, so 123.6 becomes "124 ms".
                    // The line appears only when lastLatencyMs is non-null.
                    uiState.lastLatencyMs?.let { latency ->
                        Text(
                            text = String.format(Locale.US, "%.0f ms", latency),
                            modifier = Modifier.testTag("connection_latency"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
        }
    }
}

@Composable
private fun AccountPanel(uiState: AuthUiState, authViewModel: AuthViewModel, onOpenDashboard: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // When currentUser or its username is null, orEmpty prints an empty name instead of
            // "null".
            Text(
                text = "Signed in as ${uiState.currentUser?.username.orEmpty()}",
                modifier = Modifier.testTag("signed_in_user"),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            uiState.successMessage?.let { message ->
                Text(text = message, color = SpeedGreen, style = MaterialTheme.typography.bodySmall)
            }

            // Opening the dashboard is handed to the caller's onOpenDashboard; the view model is
            // not involved.
            Button(
                onClick = onOpenDashboard,
                modifier = Modifier.fillMaxWidth().testTag("open_dashboard_button"),
                colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan),
                content = ComposableSingletonsAuthScreen.acceleratorButtonContent
            )

            // Log Out appears only when appConfig.canSignOut is true; otherwise this panel offers
            // no way to sign out.
            if (uiState.appConfig.canSignOut) {
                Button(
                    onClick = authViewModel::logout,
                    modifier = Modifier.fillMaxWidth().testTag("logout_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = ComposableSingletonsAuthScreen.logoutButtonContent
                )
            }
        }
    }
}
