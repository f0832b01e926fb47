package com.example.model

/**
 * latencyMs and isTesting are var, so instances change in place.
 */
data class DnsServerInfo(
    val name: String,
    val primaryIp: String,
    val secondaryIp: String,
    val privateDnsHostname: String,
    val description: String,
    var latencyMs: Long? = null,
    var isTesting: Boolean = false
)
