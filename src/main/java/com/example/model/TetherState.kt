/*
 * Immutable snapshot of which tethering, hotspot, cellular and Wi-Fi links are up, plus interface
 * and client lists.
 */
package com.example.model

data class TetherState(
    val isUsbTetherActive: Boolean = false,
    val isHotspotActive: Boolean = false,
    val isCellularActive: Boolean = false,
    val isWifiConnected: Boolean = false,
    val activeInterfaces: List<NetworkInterfaceInfo> = emptyList(),
    val connectedClients: List<ConnectedClient> = emptyList()
)
