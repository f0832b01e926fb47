/*
 * Measures average and peak download speed in megabits per second over one timed window. It builds
 * a deduplicated URL list and hands it to sampleDownloadSpeed together with a shared byte counter,
 * a running flag and a float ref for the peak. Once the coroutine scope returns, it reads those
 * shared values. The average comes from whichever is larger: bytes counted by the streams or
 * device-wide received bytes.
 */
package com.example.network

import android.net.TrafficStats
import android.os.SystemClock
import com.example.model.SpeedTestServer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal suspend fun SpeedOptimizerEngine.measureDownloadSpeed(
    server: SpeedTestServer?,
    durationMs: Long,
    onProgress: suspend (download: Float, peakDownload: Float, progress: Float) -> Unit
): Pair<Float, Float> {
    val testServer = server ?: getCachedFastestServer()
    // The server's own URLs come first, then the fixed extras after withHostOverride; distinct
    // keeps the first occurrence of each URL, so the order is preserved.
    val layeredUrls = (testServer.downloadUrls + listOf(
        "https://speed.cloudflare.com/__down?bytes=100000000",
        "https://cachefly.cachefly.net/100mb.test",
        "https://speed.cloudflare.com/__down?bytes=50000000"
    ).map(::withHostOverride)).distinct()
    val testStart = SystemClock.elapsedRealtime()
    // A negative reading from TrafficStats becomes 0, and a 0 start value turns off the interface
    // estimate below.
    val startRx = TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
    val totalBytesDownloaded = AtomicLong(0L)
    val isRunning = AtomicBoolean(true)
    var peakDownload = 0f
    val peakRef = Ref.FloatRef()
    
    // coroutineScope returns only after every child launched inside it finishes, so the counter
    // and peak read afterwards are final.
    coroutineScope {
        sampleDownloadSpeed(
            startTime = testStart,
            startRx = startRx,
            streamBytesRead = totalBytesDownloaded,
            peakMbps = peakRef,
            durationMs = durationMs,
            onProgress = onProgress,
            isRunning = isRunning,
            testUrls = layeredUrls
        )
    }
    peakDownload = peakRef.element

    val download = run {
        val testEnd = SystemClock.elapsedRealtime()
        val endRx = TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
        val elapsedMs = (testEnd - testStart).coerceAtLeast(1L)
        
        val direct = totalBytesDownloaded.get()
        // The device-wide delta is used only when the start reading was valid and the counter did
        // not go backwards; otherwise it counts as 0.
        val estimatedInterface = if (startRx > 0 && endRx >= startRx) {
            endRx - startRx
        } else {
            0L
        }
        
        // For example, 40,000,000 bytes over 10,000 ms gives 40e6 × 8 × 1000 / 10000 / 1e6 = 32
        // Mbps.
        val totalBytes = maxOf(direct, estimatedInterface)
        (totalBytes.toDouble() * 8.0 * 1000.0 / elapsedMs / 1_000_000.0).toFloat()
    }
    // Returns (average, peak), with the peak raised to the average when sampling saw less.
    return peakDownload.coerceAtLeast(download).let { peak -> download to peak }
}
