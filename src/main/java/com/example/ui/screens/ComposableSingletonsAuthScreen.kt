/*
 * Defines fixed composable lambdas for text-field placeholders, leading icons, an error-dismiss
 * icon and button contents. They are held as properties of one object, so callers can pass the
 * same instances to slot parameters on every recomposition. The lambdas take no arguments and read
 * no state except the theme. The RowScope ones need a caller that supplies that receiver, as a
 * Row-based slot does.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.theme.ElectricCyan

// Shared composable lambdas for the auth screen
object ComposableSingletonsAuthScreen {
    val passwordPlaceholder: @Composable (() -> Unit) = { Text("Enter password") }
    /**
     * The icon, an 8dp gap and the label are laid out in the caller's row. The white tint and text
     * assume a dark or colored button background, and maxLines of 1 keeps the label on a single
     * line.
     */
    val logoutButtonContent: @Composable (RowScope.() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout", modifier = Modifier.size(18.dp), tint = Color.White); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Log Out", color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1) }
    /**
     * The icon has a null contentDescription, so accessibility reads only the label. A label too
     * long for the row is cut with an ellipsis instead of wrapping.
     */
    val acceleratorButtonContent: @Composable (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Speed, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Open Accelerator Dashboard", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    val usernamePlaceholder: @Composable (() -> Unit) = { Text("Enter username") }
    /**
     * Tinted with the theme's error color, so it follows whichever color scheme is active.
     */
    val dismissErrorIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Default.Close, contentDescription = "Dismiss error", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error) }
    val passwordLeadingIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Default.Lock, contentDescription = "Password", tint = ElectricCyan) }
    val usernameLeadingIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Default.Person, contentDescription = "Username", tint = ElectricCyan) }
    val emptyContent: @Composable (() -> Unit) = { }
}
