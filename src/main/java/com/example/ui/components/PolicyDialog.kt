/*
 * Builds a two-level legal-policy dialog in Compose: a menu of policy cards and a detail view for
 * one policy, plus a footer button meant to open it. LegalComplianceDialog keeps the selected
 * policy key in remembered state. A null key shows the menu. Tapping a PolicyMenuItem sets the
 * key, and the back and "all policies" buttons clear it again. The detail view splits the chosen
 * policy with parseSections(email) and draws each part with PolicySection, falling back to the
 * whole content when no sections come back. onRefresh runs once when the dialog enters
 * composition, and while loading is true a spinner shows in the title.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cloudflare.LegalPolicyItem
import com.example.ui.theme.ElectricCyan
import java.util.Calendar
import java.util.Locale

/**
 * Draws one policy as a clickable card: a tinted icon box, the title with an optional subtitle,
 * and a trailing chevron. A tap anywhere on the card calls onClick.
 */
@Composable
private fun PolicyMenuItem(
    item: LegalPolicyItem,
    onClick: () -> Unit
) {
    // Clipping before clickable keeps the ripple inside the rounded corners. The test tag comes
    // from the lowercased key, so "PRIVACY_POLICY" gives "policy_menu_item_privacy_policy". Using
    // Locale.US keeps that casing the same whatever the device locale is.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .testTag("policy_menu_item_${item.policyKey.lowercase(Locale.US)}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ElectricCyan.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = iconForPolicy(item),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ElectricCyan
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Weight 1f gives the text column all the width left over, which pushes the chevron to
            // the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // A subtitle that is empty or only whitespace is skipped entirely, so no blank
                // line appears under the title.
                if (item.subtitle.isNotBlank()) {
                    Text(
                        text = item.subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Renders one heading and its body. When the title is blank, both the heading and its 2dp spacer
 * are dropped and only the body shows.
 */
@Composable
private fun PolicySection(title: String, body: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        if (title.isNotBlank()) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(modifier = Modifier.height(2.dp))
        }
        Text(
            text = body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The branches are tried in order and the first match wins. A branch matches on the key compared
 * case-insensitively, or on a keyword found in the lowercased title. For example, "Refund and
 * Cancellation Terms" contains "term", so it gets the Description icon rather than Replay.
 * Anything unmatched gets the generic Policy icon.
 */
private fun iconForPolicy(policy: LegalPolicyItem) = when {
    policy.policyKey.uppercase(Locale.US) == "TERMS_AND_CONDITIONS" || policy.title.lowercase(Locale.US).contains("term") -> Icons.Default.Description
    policy.policyKey.uppercase(Locale.US) == "PRIVACY_POLICY" || policy.title.lowercase(Locale.US).contains("privacy") -> Icons.Default.Security
    policy.policyKey.uppercase(Locale.US) == "SHIPPING_POLICY" || policy.title.lowercase(Locale.US).contains("shipping") || policy.title.lowercase(Locale.US).contains("delivery") -> Icons.Default.LocalShipping
    policy.policyKey.uppercase(Locale.US) == "CONTACT_US" || policy.title.lowercase(Locale.US).contains("contact") || policy.title.lowercase(Locale.US).contains("support") -> Icons.Default.Email
    policy.policyKey.uppercase(Locale.US) == "CANCELLATION_REFUNDS" || policy.title.lowercase(Locale.US).contains("refund") || policy.title.lowercase(Locale.US).contains("cancel") -> Icons.Default.Replay
    else -> Icons.Default.Policy
}

@Composable
fun LegalComplianceDialog(
    onDismiss: () -> Unit,
    email: String = "support@contact.example",
    policies: List<LegalPolicyItem> = LegalPolicyItem.DEFAULT_POLICIES,
    loading: Boolean = false,
    onRefresh: () -> Unit = {}
) {
    // Null means the menu view and any other value means the detail view. Because this is
    // remember, the selection is lost when the dialog leaves composition, and it reopens on the
    // menu.
    var selectedKey by remember { mutableStateOf<String?>(null) }
    // The menu and the detail view share this one scroll state, and switching views does not reset
    // it explicitly.
    val scrollState = rememberScrollState()
    // An empty list falls back to the default policies, so the menu is never empty. Selection
    // lookups then search the defaults too.
    val resolvedPolicies = policies.ifEmpty { LegalPolicyItem.DEFAULT_POLICIES }

    // Refresh when the dialog opens
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the dialog enters composition. A new onRefresh
        // lambda passed on recomposition does not run it again.
        onRefresh()
    }

    // Recomputed on every recomposition with a case-insensitive key match, and the first item wins
    // if keys repeat. If a refresh replaces the list and the key is gone, this becomes null and
    // the menu shows again, even though selectedKey still holds the old key.
    val selectedItem = resolvedPolicies.firstOrNull { it.policyKey.equals(selectedKey, ignoreCase = true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(22.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back button appears only in the detail view. Clearing the key returns to the
                // menu.
                if (selectedItem != null) {
                    IconButton(
                        onClick = { selectedKey = null },
                        modifier = Modifier.size(32.dp).testTag("policy_back_button"),
                        content = ComposableSingletonsPolicyDialog.backIcon
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                } else {
                    Icon(
                        imageVector = Icons.Default.Policy,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = ElectricCyan
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                }

                // Weight 1f lets the title take the free width, so the spinner stays at the end of
                // the row. With nothing selected, the fixed dialog heading is shown instead.
                Text(
                    text = selectedItem?.title ?: "Legal & Compliance",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                // The spinner sits beside the title while loading, and the list below stays
                // visible and usable meanwhile.
                if (loading) {
                    Spacer(modifier = Modifier.width(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = ElectricCyan,
                        strokeWidth = 2.dp
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(scrollState)
                    .padding(vertical = 4.dp)
            ) {
                // The body is capped at 420dp high and scrolls past that, so long policy text
                // cannot push the buttons off screen.
                if (selectedItem == null) {
                    // Selection Menu View
                    Text(
                        text = "Please select a policy below to view complete details:",
                        modifier = Modifier.padding(bottom = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    // Each card stores its own policy's key as the selection. The spacer follows
                    // every card, including the last one.
                    resolvedPolicies.forEach { policy ->
                        PolicyMenuItem(
                            item = policy,
                            onClick = { selectedKey = policy.policyKey }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                } else {
                    // Selected Policy Detail View
                    val sections = selectedItem.parseSections(email)
                    // Sections come from parseSections with the email passed in and are spaced
                    // 10dp apart.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // When parsing yields no sections, the full content is shown as one block
                        // under the policy title.
                        if (sections.isEmpty()) {
                            PolicySection(title = selectedItem.title, body = selectedItem.content)
                        } else {
                            sections.forEach { section ->
                                PolicySection(title = section.title, body = section.body)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (selectedItem != null) {
                // The detail view offers two actions: going back to the menu and closing the
                // dialog. Both close buttons carry the same test tag, so tests find a close button
                // in either view.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(
                        onClick = { selectedKey = null },
                        content = ComposableSingletonsPolicyDialog.allPoliciesButtonContent
                    )
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("policy_dialog_close_button"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ElectricCyan,
                            contentColor = MaterialTheme.colorScheme.background
                        ),
                        content = ComposableSingletonsPolicyDialog.detailCloseButtonContent
                    )
                }
            } else {
                // The menu view has only the close button, which calls onDismiss directly.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("policy_dialog_close_button"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ElectricCyan,
                        contentColor = MaterialTheme.colorScheme.background
                    ),
                    content = ComposableSingletonsPolicyDialog.menuCloseButtonContent
                )
            }
        }
    )
}

@Composable
fun ComplianceFooter(onOpenLegal: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 480.dp)
            .padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OutlinedButton(
            onClick = onOpenLegal,
            modifier = Modifier.testTag("legal_compliance_button"),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
            content = ComposableSingletonsPolicyDialog.legalButtonContent
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The year is read from the device clock whenever this block recomposes, so the line
        // follows the device's date setting.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        Text(
            text = "© $year TurboTether. All rights reserved.",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            fontSize = 10.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
