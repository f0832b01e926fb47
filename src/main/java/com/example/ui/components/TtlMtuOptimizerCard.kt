/*
 * Shows two cards of copyable commands read from TtlAndMtuGuide: for each TTL entry a set command
 * and a revert command, and for each MTU entry one command. SectionCard wraps each group in a
 * titled card and is internal, so it is visible across the module. CommandRow shows a label, the
 * command in monospace and a button that puts that exact command on the clipboard. The composable
 * holds no state and reads both guide lists on each composition.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.TtlAndMtuGuide
import com.example.ui.theme.DarkSurfaceVariant
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.TurboAmber

/**
 * Per OS the TTL command and its revert, then the MTU commands; each command copies to the
 * clipboard.
 */
@Composable
fun TtlMtuOptimizerCard() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard(title = "TTL Commands", tag = "ttl_commands_card") {
            // Copy-button tags are built from osKey, so two entries with the same osKey would
            // produce duplicate tags. The Set and Revert rows of one OS differ only by their
            // copy_ttl_ and copy_revert_ prefixes.
            TtlAndMtuGuide.ttlCommands.forEach { ttl ->
                Text(
                    text = ttl.osName,
                    color = ElectricCyan,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Set TTL copies ttl65Command and Revert copies ttl128Command; both rows use the
                // same button content.
                CommandRow("Set TTL", ttl.ttl65Command, "copy_ttl_${ttl.osKey}", ComposableSingletonsTtlMtuOptimizerCard.ttlCopyButtonContent)
                CommandRow("Revert", ttl.ttl128Command, "copy_revert_${ttl.osKey}", ComposableSingletonsTtlMtuOptimizerCard.ttlCopyButtonContent)
                Text(
                    text = ttl.instructions,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        SectionCard(title = "MTU Commands", tag = "mtu_commands_card") {
            // MTU tags use the list position instead of a key, giving copy_mtu_0, copy_mtu_1 and
            // so on, so reordering mtuCommands changes which command each tag points to.
            TtlAndMtuGuide.mtuCommands.forEachIndexed { index, mtu ->
                Text(
                    text = "${mtu.osName} • MTU ${mtu.mtuValue}",
                    color = TurboAmber,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                CommandRow("Command", mtu.command, "copy_mtu_$index", ComposableSingletonsTtlMtuOptimizerCard.mtuCopyButtonContent)
                Text(
                    text = mtu.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * The title is placed first and the caller's content goes into the same column after it, so every
 * child gets the 16 dp padding and 6 dp spacing without adding its own.
 */
@Composable
internal fun SectionCard(title: String, tag: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            content()
        }
    }
}

@Composable
private fun CommandRow(label: String, command: String, tag: String, copyContent: @Composable RowScope.() -> Unit) {
    // The clipboard manager is read here during composition because the click lambda runs outside
    // composition and cannot read a CompositionLocal itself.
    val clipboard = LocalClipboardManager.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = DarkSurfaceVariant)
    ) {
        Row(modifier = Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label and command all the width the button leaves free, so a
            // long command wraps within that space and the copy button stays at the row's end.
            Column(modifier = Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = command,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The clipboard receives the command string unchanged, as the same text that is
            // displayed above.
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(command)) },
                modifier = Modifier.testTag(tag),
                content = copyContent
            )
        }
    }
}
