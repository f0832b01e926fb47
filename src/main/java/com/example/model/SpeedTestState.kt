/*
 * Immutable snapshot of a speed test: phase, live and peak speeds, latency metrics, server details
 * and status text, with defaults describing the idle state.
 */
package com.example.model

/**
 * Every field is a val, so a changed state is a new instance, such as one made by copy().
 */
data class SpeedTestState(
    val phase: SpeedTestPhase = SpeedTestPhase.IDLE,
    val isRunning: Boolean = false,
    
    // Speeds
    val currentGaugeMbps: Float = 0f,
    val downloadMbps: Float = 0f,
    val peakDownloadMbps: Float = 0f,
    val uploadMbps: Float = 0f,
    val peakUploadMbps: Float = 0f,
    
    // Metrics
    val pingMs: Long = 0,
    val jitterMs: Long = 0,
    val packetLossPercent: Int = 0,
    val progress: Float = 0f,
    
    // Server info
    val serverName: String = "Auto-Selecting Fastest Edge Server",
    val serverProvider: String = "Multi-CDN Anycast Race",
    val serverLatencyMs: Long = 0,
    
    // Status
    val statusMessage: String = "Tap Start to auto-select fastest server & test speed",
    val errorMessage: String? = null
)
