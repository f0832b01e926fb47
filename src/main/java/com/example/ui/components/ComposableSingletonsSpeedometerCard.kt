/*
 * Keeps the stop button's row content as one lambda, created with the object and reused on every
 * recomposition.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsSpeedometerCard {
    /**
     * Neither icon nor text sets a color, so both take the enclosing container's content color.
     * maxLines 1 keeps the label on one line.
     */
    internal val stopButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Stop, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(
            text = "STOP TEST",
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
