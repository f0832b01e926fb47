/*
 * Draws the Turbo Boost card: a header with an icon, a title, a status line and a switch, and
 * below it a feature block that animates in and out with the switch. The card is stateless.
 * isEnabled comes from the caller, and the switch only calls onToggle, so nothing on screen
 * changes until the caller passes a new isEnabled. BoostFeatureItem is a public row for one
 * feature: an icon, a bold title and a short description.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TurboAmber

/**
 * The Turbo Boost switch; while on, the boost features (ComposableSingletonsTurboBoostCard) show.
 */
@Composable
fun TurboBoostCard(isEnabled: Boolean, onToggle: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("turbo_boost_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description, so accessibility services skip it and read
                // only the texts beside it.
                Icon(imageVector = Icons.Default.Bolt, contentDescription = null, tint = TurboAmber)
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Turbo Boost",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The status text and its colour both follow isEnabled: amber "Active" wording
                    // when on, and a muted "Off" when off.
                    Text(
                        text = if (isEnabled) "Active: keep-alive pulses running" else "Off",
                        modifier = Modifier.testTag("turbo_boost_status"),
                        color = if (isEnabled) TurboAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The switch's new checked value is discarded and onToggle takes no argument, so
                // the caller must invert its own flag. If the caller does not change it, the
                // switch stays where it was.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { onToggle() },
                    modifier = Modifier.testTag("turbo_boost_switch"),
                    colors = SwitchDefaults.colors(checkedTrackColor = TurboAmber)
                )
            }
            // The feature block is shown only while isEnabled is true and uses
            // AnimatedVisibility's default enter and exit animations.
            AnimatedVisibility(visible = isEnabled, content = ComposableSingletonsTurboBoostCard.boostFeatures)
        }
    }
}

/**
 * One feature row: a 20 dp amber icon with no content description, a 10 dp gap, then the title
 * over the description in a column that wraps to its content.
 */
@Composable
fun BoostFeatureItem(icon: ImageVector, title: String, desc: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = TurboAmber)
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
