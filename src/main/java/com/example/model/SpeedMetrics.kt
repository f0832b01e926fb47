/*
 * Holds one network measurement snapshot: transfer rates, session byte totals, latency, jitter and
 * loss, all defaulting to zero.
 */
package com.example.model

data class SpeedMetrics(
    val downloadSpeedBytesSec: Long = 0L,
    val uploadSpeedBytesSec: Long = 0L,
    val totalSessionDownloadBytes: Long = 0L,
    val totalSessionUploadBytes: Long = 0L,
    val pingLatencyMs: Long = 0L,
    val jitterMs: Long = 0L,
    val packetLossPercent: Int = 0
)
