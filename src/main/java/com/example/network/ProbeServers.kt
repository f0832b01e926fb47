package com.example.network

import com.example.model.SpeedTestServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Probes latency and edge location of every speed test server in parallel.
 */
internal suspend fun SpeedOptimizerEngine.probeServers(): List<SpeedTestServer> = coroutineScope {
    // Each server is probed concurrently on IO, and awaitAll returns results in the order of
    // speedTestServers.
    speedTestServers.map { server ->
        async(Dispatchers.IO) {
            val ms = probeServerLatencyMs(server)
            // Long.MAX_VALUE marks an unreachable server; only reachable servers
            // with a trace URL get their edge location looked up.
            val edge = if (ms < Long.MAX_VALUE && !server.edgeTraceUrl.isNullOrBlank()) {
                fetchEdgeLocationCode(server.edgeTraceUrl)
            } else {
                null
            }
            server.copy(
                latencyMs = ms,
                edgeLocationCode = edge
            )
        }
    }.awaitAll()
}
