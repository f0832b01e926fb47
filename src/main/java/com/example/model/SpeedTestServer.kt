/*
 * Describes a speed test server with a primary endpoint, a fallback endpoint, and transfer URL
 * lists; latency defaults to Long.MAX_VALUE.
 */
package com.example.model

data class SpeedTestServer(
    val id: String,
    val name: String,
    val provider: String,
    val host: String,
    val port: Int = 443,
    val fallbackHost: String = "1.1.1.1",
    val fallbackPort: Int = 53,
    val downloadUrls: List<String>,
    val uploadUrls: List<String>,
    val edgeTraceUrl: String? = null,
    val latencyMs: Long = Long.MAX_VALUE,
    val edgeLocationCode: String? = null
) {
    fun displayName(): String {
        // The code is appended only when it is non-blank, e.g. name "Paris" with code "CDG" gives
        // "Paris (CDG)".
        return if (!edgeLocationCode.isNullOrBlank()) {
            "$name ($edgeLocationCode)"
        } else {
            name
        }
    }
}
