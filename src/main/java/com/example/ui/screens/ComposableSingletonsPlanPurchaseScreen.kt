/*
 * Provides two fixed composable lambdas, the row content of a sign-out button and a dismiss icon.
 * They are stored once in an object so callers reuse the same instances across recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.ElectricCyan

// Shared composable lambdas for the plan purchase screen
object ComposableSingletonsPlanPurchaseScreen {
    /**
     * Uses a 14dp icon and a 4dp gap, with both the icon and the text tinted ElectricCyan. The
     * icon has a null description, so accessibility reads only "Sign Out".
     */
    val signOutButtonContent: @Composable (RowScope.() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(14.dp), tint = ElectricCyan); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Sign Out", color = ElectricCyan, fontWeight = FontWeight.Bold) }
    /**
     * Tinted with the theme's error color, so it follows the active color scheme.
     */
    val dismissIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Default.Close, contentDescription = "Dismiss", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error) }
}
