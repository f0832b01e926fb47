/*
 * Defines the five navigation tabs as a sealed class of singletons, so a `when` over TetherTab can
 * cover every tab without an else branch. Each tab carries a full title, a shorter label, a
 * Material icon and a tag string.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed representation of application navigation tabs.
 */
sealed class TetherTab(
    val title: String,
    val compactTitle: String,
    val icon: ImageVector,
    val tag: String
) {
    /**
     * The tag strings are distinct across all five tabs, so any one of them identifies exactly one
     * tab.
     */
    object Dashboard : TetherTab(
        title = "Dashboard",
        compactTitle = "Home",
        icon = Icons.Default.Speed,
        tag = "tab_dashboard"
    )

    object SpeedTest : TetherTab(
        title = "Speed Test",
        compactTitle = "Speed",
        icon = Icons.Default.NetworkCheck,
        tag = "tab_speed_test"
    )

    object TtlMtu : TetherTab(
        title = "TTL & MTU",
        compactTitle = "TTL/MTU",
        icon = Icons.Default.Terminal,
        tag = "tab_ttl_mtu"
    )

    object DnsTurbo : TetherTab(
        title = "DNS Turbo",
        compactTitle = "DNS",
        icon = Icons.Default.Dns,
        tag = "tab_dns"
    )

    /**
     * The visible texts here are "Checklist" and "Guide", not the object name, so a search by text
     * must use those.
     */
    object SpeedGuide : TetherTab(
        title = "Checklist",
        compactTitle = "Guide",
        icon = Icons.Default.Checklist,
        tag = "tab_guide"
    )
}
