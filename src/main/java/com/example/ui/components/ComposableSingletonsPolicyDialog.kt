/*
 * Stores fixed composable content for the policy dialog as lambdas in object properties. Each is
 * built once, when the object is first accessed, and the same instance is reused on every
 * recomposition. All but backIcon take a RowScope receiver.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ElectricCyan

object ComposableSingletonsPolicyDialog {
    /**
     * Row content made of a single label tinted ElectricCyan.
     */
    internal val allPoliciesButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "All Policies",
            color = ElectricCyan
        )
    }

    /**
     * Same text and weight as menuCloseButtonContent, but a separate instance, so either can
     * change without affecting the other.
     */
    internal val detailCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
            fontWeight = FontWeight.Bold
        )
    }

    internal val menuCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Has no RowScope receiver, so it fits plain composable slots. AutoMirrored flips the arrow in
     * right-to-left layouts, and the tint comes from the current theme at composition time.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The icon has no content description, so accessibility services announce only the text. The
     * explicit 12.sp size and SemiBold weight override those from labelMedium.
     */
    internal val legalButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Policy,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = ElectricCyan
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Legal & Compliance",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
