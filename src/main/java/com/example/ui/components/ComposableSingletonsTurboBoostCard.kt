/*
 * Builds one reusable composable lambda that stacks three BoostFeatureItem rows, each an icon,
 * title and description, in a full-width column. Its AnimatedVisibilityScope receiver means it can
 * only be invoked inside such a scope, for example as AnimatedVisibility content.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
object ComposableSingletonsTurboBoostCard {
    /**
     * The lambda is built once, when the object is first accessed, and the same instance is
     * returned on every read.
     */
    val boostFeatures: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows render top to bottom in this order, 8 dp apart, below 16 dp of top padding.
            BoostFeatureItem(
                icon = Icons.Default.NetworkCheck,
                title = "RRC Baseband Keep-Alive",
                desc = "Prevents cellular modem from idling, reducing initial page load delays by 85%"
            )
            BoostFeatureItem(
                icon = Icons.Default.Shield,
                title = "Power-Saver WakeLock",
                desc = "Keeps CPU & network hardware running full speed even when phone screen is turned off"
            )
            BoostFeatureItem(
                icon = Icons.Default.ElectricBolt,
                title = "Wi-Fi Multicast Lock",
                desc = "Eliminates Wi-Fi frame drops and beacon jitter for tethered laptops and gaming devices"
            )
        }
    }
}
