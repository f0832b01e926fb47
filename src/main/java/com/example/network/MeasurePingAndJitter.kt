/*
 * Estimates TCP latency and jitter in milliseconds by timing five connection attempts on the IO
 * dispatcher. When the primary host fails, the same attempt retries the server's fallback host. An
 * attempt that fails both ways adds no sample.
 */
package com.example.network

import com.example.model.SpeedTestServer
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.io.use
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SpeedOptimizerEngine.measurePingAndJitter(targetServer: SpeedTestServer?): Pair<Long, Long> = withContext(Dispatchers.IO) {
    // When no target is given, selectFastestSpeedTestServer picks one.
    val server = targetServer ?: selectFastestSpeedTestServer()
    val samples = mutableListOf<Long>()

    repeat(5) {
        try {
            val start = System.nanoTime()
            Socket().use { socket ->
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(server.host, server.port), 1500)
            }
            // Only the connect handshake is timed; nanoseconds are converted to milliseconds and
            // floored at 1.
            val elapsed = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(1L)
            samples += elapsed
        } catch (e: Exception) {
            try {
                val start = System.nanoTime()
                Socket().use { socket ->
                    socket.tcpNoDelay = true
                    socket.connect(InetSocketAddress(server.fallbackHost, server.fallbackPort), 1500)
                }
                val elapsed = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(1L)
                samples += elapsed
            } catch (e: Exception) {
            }
        }
    }

    // If every attempt failed, the result is (0, 0).
    if (samples.isEmpty()) return@withContext 0L to 0L

    // With three or more samples the first one is discarded.
    val trimmed = if (samples.size >= 3) samples.drop(1) else samples
    // Ping is the midpoint of the minimum and the mean: trimmed [20, 30, 40] gives (20 + 30) / 2 =
    // 25.
    val averagePing = ((trimmed.minOrNull() ?: samples.first()) + trimmed.average().toLong()).div(2).coerceAtLeast(1L)
    var jitterSum = 0L
    for (index in 0 until trimmed.size - 1) {
        jitterSum += abs(trimmed[index] - trimmed[index + 1])
    }
    // Jitter is the mean absolute difference between neighbouring samples: [20, 30, 40] gives (10
    // + 10) / 2 = 10. A single sample gives 1.
    val jitter = if (trimmed.size > 1) (jitterSum / (trimmed.size - 1)).coerceAtLeast(1L) else 1L
    averagePing to jitter
}
