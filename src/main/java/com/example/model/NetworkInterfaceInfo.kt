/*
 * A snapshot of one network interface: its addresses, MTU, up state and category.
 */
package com.example.model

data class NetworkInterfaceInfo(
    val name: String,
    val displayName: String,
    val ipAddresses: List<String>,
    val mtu: Int,
    val isUp: Boolean,
    val category: InterfaceCategory
)
