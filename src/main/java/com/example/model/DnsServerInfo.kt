package com.example.model

/**
 * latencyMs and isBenchmarking are var, so instances change in place.
 */
data class DnsServerInfo(
    val name: String,
    val ipv4: String,
    val ipv4Secondary: String,
    val dohHostname: String,
    val description: String,
    var latencyMs: Long? = null,
    var isBenchmarking: Boolean = false
)
