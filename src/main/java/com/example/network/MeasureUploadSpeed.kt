/*
 * Measures upload throughput by running six upload coroutines on the IO dispatcher while the
 * calling coroutine samples progress every 100 ms. The workers and the sampler share the
 * keepRunning flag and the measuredStreamBytes counter. At each sample, bytes sent so far are
 * taken as the larger of the system-wide TX delta and the workers' own count. The return value
 * pairs the average over the whole run with the highest one-second rate seen.
 */
package com.example.network

import android.net.TrafficStats
import android.os.SystemClock
import com.example.model.SpeedTestServer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Measures upload speed; returns (average Mbps, peak Mbps).
 */
internal suspend fun SpeedOptimizerEngine.measureUploadSpeed(
    server: SpeedTestServer?,
    durationMs: Long,
    onProgress: suspend (Float, Float, Float) -> Unit
): Pair<Float, Float> {
    // With no server given, the cached fastest server is used.
    val srv = server ?: getCachedFastestServer()
    // distinct() drops the appended URL if the server's list already contains it.
    val uploadUrls = (srv.uploadUrls + listOf(withHostOverride("https://speed.cloudflare.com/__up"))).distinct()

    val startTs = SystemClock.elapsedRealtime()
    // A negative reading is clamped to 0, and a start of 0 later forces txDelta to 0, leaving the
    // stream counter to decide.
    val startTx = TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
    val measuredStreamBytes = AtomicLong(0L)
    val keepRunning = AtomicBoolean(true)

    // Track peak speed within the window directly
    var peakMbps = 0f

    coroutineScope {
        val workerJobs = (0 until 6).map { workerIdx ->
            launch(Dispatchers.IO) {
                uploadWorker(
                    workerIdx = workerIdx,
                    isRunning = keepRunning,
                    startTime = startTs,
                    durationMs = durationMs,
                    uploadUrls = uploadUrls,
                    streamBytesSent = measuredStreamBytes
                )
            }
        }

        // UI sampler — calculates speed over a 1-second sliding window.
        // max() takes the larger of the system TX counter and the streamed byte counter.
        val window = ArrayDeque<Pair<Long, Long>>() // (timeMs, totalBytes)
        window.addLast(startTs to 0L)
        while (isActive) {
            delay(100)
            val now = SystemClock.elapsedRealtime()
            val elapsed = now - startTs
            val endTx = TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
            // If the counter went backwards, the delta is treated as 0 rather than negative.
            val txDelta = if (startTx > 0L && endTx >= startTx) endTx - startTx else 0L
            val totalBytes = maxOf(txDelta, measuredStreamBytes.get())

            window.addLast(now to totalBytes)
            // At least two samples are kept, so dt stays positive after the first tick.
            while (window.size > 2 && (now - window.first().first) > 1000L) {
                window.removeFirst()
            }
            val dt = (now - window.first().first).coerceAtLeast(1L)
            val db = (totalBytes - window.first().second).coerceAtLeast(0L)
            // For example, 1,250,000 bytes over 1000 ms gives 1,250,000 × 8 × 1000 / 1000 /
            // 1,000,000 = 10 Mbps.
            val instant = ((db * 8.0 * 1000.0) / dt / 1_000_000.0).toFloat()

            if (instant > peakMbps) peakMbps = instant

            val totalProg = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
            onProgress(instant, peakMbps, totalProg)

            if (elapsed >= durationMs) {
                // Workers watch this flag, and the cancel below stops any still running.
                keepRunning.set(false)
                break
            }
        }
        workerJobs.forEach { it.cancel() }
    }

    val finalElapsed = (SystemClock.elapsedRealtime() - startTs).coerceAtLeast(1L)
    val endTx = TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
    val txDelta = if (startTx > 0L && endTx >= startTx) endTx - startTx else 0L
    val totalBytes = maxOf(txDelta, measuredStreamBytes.get())

    val finalMbps = ((totalBytes * 8.0 * 1000.0) / finalElapsed / 1_000_000.0).toFloat()

    // The peak is never reported below the average.
    return Pair(finalMbps, maxOf(peakMbps, finalMbps))
}
