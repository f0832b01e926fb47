/*
 * Measures download throughput over a fixed window by launching ten IO workers that add received
 * bytes to a shared counter, then polling every 100 ms. Each poll takes the larger of that counter
 * and the device-wide received-bytes growth since startRx, computes a rate over roughly the last
 * second, updates the shared peak and reports current rate, peak and progress. When the window has
 * elapsed it clears isRunning, which ends the workers' loops, and cancels their jobs.
 */
package com.example.network

import android.net.TrafficStats
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.sampleDownloadSpeed(
    startTime: Long,
    startRx: Long,
    streamBytesRead: AtomicLong,
    peakMbps: Ref.FloatRef,
    durationMs: Long,
    onProgress: suspend (Float, Float, Float) -> Unit,
    isRunning: AtomicBoolean,
    testUrls: List<String>
) {
    val downloadJobs = (0 until 10).map { workerIdx ->
        launch(Dispatchers.IO) {
            downloadWorker(
                workerIdx = workerIdx,
                isRunning = isRunning,
                startTime = startTime,
                durationMs = durationMs,
                testUrls = testUrls,
                streamBytesRead = streamBytesRead
            )
        }
    }

    val samples = ArrayDeque<Pair<Long, Long>>()
    samples.addLast(startTime to 0L)

    while (isActive) {
        delay(100)
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - startTime

        val currentRx = TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
        // Growth counts as zero when startRx is not positive or the counter has dropped below it,
        // so the stream counter alone decides.
        val rxDelta = if (startRx > 0L && currentRx >= startRx) currentRx - startRx else 0L
        val bytesNow = maxOf(streamBytesRead.get(), rxDelta)

        // Keep about one second of samples for the rolling rate.
        samples.addLast(now to bytesNow)
        // At least two samples stay, so the rate is always taken over a real interval rather than
        // a single point.
        while (samples.size > 2 && now - samples.first().first > 1_000) {
            samples.removeFirst()
        }

        val oldest = samples.first()
        val dtMs = (now - oldest.first).coerceAtLeast(1L)
        val dBytes = (bytesNow - oldest.second).coerceAtLeast(0L)
        // Bytes over milliseconds become megabits per second, e.g. 1,250,000 bytes over 1,000 ms
        // gives 10 Mbps.
        val current = (dBytes * 8.0 * 1000.0 / dtMs / 1_000_000.0).toFloat()
        if (current > peakMbps.element) peakMbps.element = current

        val progress = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
        onProgress(current, peakMbps.element, progress)

        if (elapsed >= durationMs) {
            isRunning.set(false)
            break
        }
    }

    downloadJobs.forEach { it.cancel() }
}
