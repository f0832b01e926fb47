/*
 * Describes one connected client by IP, MAC, interface and hostname.
 */
package com.example.model

data class ConnectedClient(
    val ipAddress: String,
    val macAddress: String,
    val deviceInterface: String,
    val hostname: String = "Client Device",
)
