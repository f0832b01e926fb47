/*
 * Measures network quality against fixed public endpoints: timed TCP handshakes pick the
 * lowest-latency test server, DNS resolvers are timed on port 53, and HTTP transfers estimate
 * download and upload throughput. Every host, address and URL in the two lists passes through
 * withHostOverride when the engine is built, so one JVM system property can redirect all traffic
 * to a single host. selectFastestSpeedTestServer stores its winner in a volatile field that
 * getCachedFastestServer reads. The ping, download and upload measurers use that server when none
 * is passed, and the first list entry until a selection has run. Blocking socket and HTTP work
 * runs on Dispatchers.IO, and most failures are caught and turned into values such as
 * Long.MAX_VALUE, -1, zero or false rather than thrown.
 */
package com.example.network

import com.example.model.DnsServerInfo
import com.example.model.SpeedTestServer
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Its only mutable state is cachedFastestServer, which is written only by
 * selectFastestSpeedTestServer; both endpoint lists are built once at construction as read-only
 * lists.
 */
class SpeedOptimizerEngine {

    // State for cached best server
    @Volatile
    private var cachedFastestServer: SpeedTestServer? = null

    // Public DNS resolvers
    val defaultDnsServers: List<DnsServerInfo> = listOf(
        DnsServerInfo(
            name = "Cloudflare DNS",
            ipv4 = "1.1.1.1",
            ipv4Secondary = "1.0.0.1",
            dohHostname = "one.one.one.one",
            description = "Lowest latency worldwide, privacy-first, zero logging"
        ),
        DnsServerInfo(
            name = "Google Public DNS",
            ipv4 = "8.8.8.8",
            ipv4Secondary = "8.8.4.4",
            dohHostname = "dns.google",
            description = "Extremely reliable with massive global edge caching"
        ),
        DnsServerInfo(
            name = "Quad9 DNS",
            ipv4 = "9.9.9.9",
            ipv4Secondary = "149.112.112.112",
            dohHostname = "dns.quad9.net",
            description = "Real-time threat intelligence, blocks malicious domains"
        ),
        DnsServerInfo(
            name = "AdGuard DNS",
            ipv4 = "94.140.14.14",
            ipv4Secondary = "94.140.15.15",
            dohHostname = "dns.adguard-dns.com",
            description = "Blocks intrusive ads & trackers on all tethered devices"
        ),
        DnsServerInfo(
            name = "OpenDNS",
            ipv4 = "208.67.222.222",
            ipv4Secondary = "208.67.220.220",
            dohHostname = "dns.opendns.com",
            description = "Cisco-backed high reliability and smart phishing filter"
        )
    ).map { it.copy(ipv4 = withHostOverride(it.ipv4), ipv4Secondary = withHostOverride(it.ipv4Secondary)) }

    // Test targets backed by large CDNs (Cloudflare, Google, CacheFly, Hetzner)
    val speedTestServers: List<SpeedTestServer> = listOf(
        SpeedTestServer(
            id = "cloudflare-anycast",
            name = "Cloudflare Global Edge",
            provider = "Cloudflare Anycast CDN",
            host = "speed.cloudflare.com",
            port = 443,
            fallbackHost = "1.1.1.1",
            fallbackPort = 53,
            downloadUrls = listOf(
                "https://speed.cloudflare.com/__down?bytes=100000000", // 100MB
                "https://speed.cloudflare.com/__down?bytes=75000000",  // 75MB fallback
                "https://speed.cloudflare.com/__down?bytes=50000000"    // 50MB fallback
            ),
            uploadUrls = listOf("https://speed.cloudflare.com/__up"),
            edgeTraceUrl = "https://speed.cloudflare.com/cdn-cgi/trace"
        ),
        SpeedTestServer(
            id = "cloudflare-direct",
            name = "Cloudflare 1.1.1.1 Direct",
            provider = "Cloudflare Ultra-Low Latency POP",
            host = "1.1.1.1",
            port = 443,
            fallbackHost = "1.0.0.1",
            fallbackPort = 53,
            downloadUrls = listOf(
                "https://speed.cloudflare.com/__down?bytes=100000000", // 100MB
                "https://speed.cloudflare.com/__down?bytes=50000000",  // 50MB fallback
                "https://cachefly.cachefly.net/100mb.test"     // CacheFly 100MB fallback
            ),
            uploadUrls = listOf("https://speed.cloudflare.com/__up"),
            edgeTraceUrl = "https://1.1.1.1/cdn-cgi/trace"
        ),
        SpeedTestServer(
            id = "google-edge",
            name = "Google Global Edge",
            provider = "Google Tier-1 Backbone CDN",
            host = "dl.google.com",
            port = 443,
            fallbackHost = "8.8.8.8",
            fallbackPort = 53,
            downloadUrls = listOf(
                "https://speed.cloudflare.com/__down?bytes=100000000", // 100MB
                "https://cachefly.cachefly.net/100mb.test",    // CacheFly 100MB fallback
                "https://speed.cloudflare.com/__down?bytes=75000000"  // 75MB fallback
            ),
            uploadUrls = listOf(
                "https://speed.cloudflare.com/__up",
                "https://clients3.google.com/generate_204"
            ),
            edgeTraceUrl = null
        ),
        SpeedTestServer(
            id = "cachefly-anycast",
            name = "CacheFly Anycast Edge",
            provider = "CacheFly Global Throughput CDN",
            host = "cachefly.cachefly.net",
            port = 443,
            fallbackHost = "1.1.1.1",
            fallbackPort = 53,
            downloadUrls = listOf(
                "https://cachefly.cachefly.net/100mb.test", // 100MB
                "https://speed.cloudflare.com/__down?bytes=100000000",
                "https://speed.cloudflare.com/__down?bytes=50000000"
            ),
            uploadUrls = listOf("https://speed.cloudflare.com/__up"),
            edgeTraceUrl = null
        ),
        SpeedTestServer(
            id = "hetzner-backbone",
            name = "Hetzner High-Speed Edge",
            provider = "Hetzner Core Fiber Backbone",
            host = "speed.hetzner.de",
            port = 443,
            fallbackHost = "9.9.9.9",
            fallbackPort = 53,
            downloadUrls = listOf(
                "https://speed.hetzner.de/100MB.bin", // 100MB
                "https://speed.cloudflare.com/__down?bytes=100000000",
                "https://cachefly.cachefly.net/100mb.test"
            ),
            uploadUrls = listOf("https://speed.cloudflare.com/__up"),
            edgeTraceUrl = null
        )
    ).map {
        // Each copy rewrites the primary and fallback hosts plus every download, upload and trace
        // URL, and a null trace URL stays null. The property is read while the engine is
        // constructed, so setting it later leaves these lists unchanged.
        it.copy(
            host = withHostOverride(it.host),
            fallbackHost = withHostOverride(it.fallbackHost),
            downloadUrls = it.downloadUrls.map(::withHostOverride),
            uploadUrls = it.uploadUrls.map(::withHostOverride),
            edgeTraceUrl = it.edgeTraceUrl?.let(::withHostOverride)
        )
    }

    /**
     * Before any selection has run this is the first configured server; it cannot be null because
     * the list literal has five entries.
     */
    fun getCachedFastestServer(): SpeedTestServer {
        return cachedFastestServer ?: speedTestServers.first()
    }

    // Multi-probe server candidates to find lowest latency edge server
    suspend fun selectFastestSpeedTestServer(): SpeedTestServer = withContext(Dispatchers.IO) {
        // All servers are probed at once, and probeServers waits for every probe and edge code
        // lookup. The worst case per probe is two 1200 ms primary attempts plus one 1200 ms
        // fallback, about 3.6 s. probeServers copies each server, leaving speedTestServers
        // untouched. A server that failed every probe carries Long.MAX_VALUE, so it sorts last.
        val probedServers = probeServers()

        // minByOrNull returns null only for an empty list, in which case the first configured
        // server is used instead.
        val fastest = probedServers.minByOrNull { it.latencyMs } ?: speedTestServers.first()
        // When every server failed, the winner still carries Long.MAX_VALUE; it is kept but
        // reported as 0 ms, so callers see zero instead of that value.
        val resolved = if (fastest.latencyMs == Long.MAX_VALUE) {
            fastest.copy(latencyMs = 0L)
        } else {
            fastest
        }
        // Cached before returning, so later measurements that pass no server reuse this result.
        cachedFastestServer = resolved
        resolved
    }

    // Best of 2 TCP handshakes to host:port; a single handshake to the fallback endpoint if both fail
    internal fun probeServerLatencyMs(server: SpeedTestServer): Long {
        // Long.MAX_VALUE means no handshake has succeeded yet, and it is what the caller gets when
        // both the primary and the fallback endpoints fail.
        var minSample = Long.MAX_VALUE

        // The clock starts before InetSocketAddress is built, so host name resolution falls inside
        // each measured span; keeping the lower of two samples reduces the effect of one slow
        // attempt.
        for (i in 0 until 2) {
            try {
                val start = System.nanoTime()
                val socket = Socket()
                socket.use {
                    it.tcpNoDelay = true
                    // Each connect waits at most 1200 ms, and a timeout or refusal throws, so that
                    // sample is skipped.
                    it.connect(InetSocketAddress(server.host, server.port), 1200)
                }
                val end = System.nanoTime()
                // Nanoseconds are truncated to whole milliseconds and floored at 1, so 850,000 ns
                // gives 0 and then 1; a real handshake never reads as 0, the value
                // selectFastestSpeedTestServer uses for an all-failed result.
                val adjustedLatency = ((end - start) / 1_000_000).coerceAtLeast(1L)
                if (adjustedLatency < minSample) {
                    minSample = adjustedLatency
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        // The fallback endpoint is tried once, and only when neither primary sample succeeded; its
        // timing replaces the marker directly.
        if (minSample == Long.MAX_VALUE) {
            try {
                val fbStart = System.nanoTime()
                val fbSocket = Socket()
                fbSocket.use {
                    it.tcpNoDelay = true
                    it.connect(InetSocketAddress(server.fallbackHost, server.fallbackPort), 1200)
                }
                val fbEnd = System.nanoTime()
                minSample = ((fbEnd - fbStart) / 1_000_000).coerceAtLeast(1L)
            } catch (e: Exception) {
                // ignore
            }
        }

        return minSample
    }

    /**
     * Returns the faster of two TCP connects to port 53 in milliseconds, the time taken by a
     * successful reachability check when both fail, or -1 when that check fails or throws. Unlike
     * the server probe, the value is not floored, so a very fast connect can give 0. With 2500 ms
     * per step the call takes at most about 7.5 s plus name resolution.
     */
    suspend fun benchmarkDns(serverIp: String): Long = withContext(Dispatchers.IO) {
        var bestLatency = Long.MAX_VALUE
        
        // Attempt 2 socket probes on DNS port 53, keep the lowest
        for (i in 0 until 2) {
            try {
                val start = System.nanoTime()
                val socket = Socket()
                socket.use {
                    it.connect(InetSocketAddress(serverIp, 53), 2500)
                }
                val end = System.nanoTime()
                val elapsedMs = (end - start) / 1_000_000
                if (elapsedMs < bestLatency) {
                    bestLatency = elapsedMs
                }
            } catch (e: Exception) {
                // A failed attempt is logged at debug level and otherwise ignored, so the second
                // attempt still runs.
                android.util.Log.d("SpeedOptimizerEngine", "DNS probe error for $serverIp: ${e.message}")
            }
        }
        
        // Reached only when neither connect succeeded.
        if (bestLatency == Long.MAX_VALUE) {
            // Fallback to InetAddress reachable ping as a backup
            try {
                // Wall-clock milliseconds here; for a literal IP address getByName needs no
                // lookup, so the span is mainly the reachability check.
                val start = System.currentTimeMillis()
                val reachable = InetAddress.getByName(serverIp).isReachable(2500)
                val end = System.currentTimeMillis()
                // An unreachable host becomes -1, so callers never receive the Long.MAX_VALUE used
                // inside the loop.
                bestLatency = if (reachable) (end - start) else -1L
            } catch (e: Exception) {
                bestLatency = -1L
            }
        }
        
        bestLatency
    }

    // Measure baseline latency and jitter without heavy traffic using high-precision TCP handshakes
    private suspend fun measurePingAndJitter(targetServer: SpeedTestServer? = null): Pair<Long, Long> = withContext(Dispatchers.IO) {
        // Use fastest server if none provided
        val server = targetServer ?: getCachedFastestServer()
        // Returns a pair of minimum latency and jitter in milliseconds, or (0, 0) when neither a
        // handshake nor the reachability check succeeded.
        val samples = mutableListOf<Long>()
        
        // Duplicates are dropped so equal primary and fallback values are not probed twice; the
        // loops then pair every host with every port, for example host:443, host:53,
        // fallbackHost:443, fallbackHost:53.
        val testPorts = listOf(server.port) + (if (server.fallbackPort != server.port) listOf(server.fallbackPort) else emptyList())
        val testHosts = listOf(server.host) + (if (server.fallbackHost != server.host) listOf(server.fallbackHost) else emptyList())

        // In the worst case four pairs each make six 1200 ms attempts, about 28.8 s.
        for (host in testHosts) {
            for (port in testPorts) {
                // Up to 6 TCP handshakes per host/port pair
                repeat(6) {
                    try {
                        val start = System.nanoTime()
                        val socket = Socket()
                        socket.use {
                            it.tcpNoDelay = true
                            it.connect(InetSocketAddress(host, port), 1200)
                        }
                        val end = System.nanoTime()
                        val elapsedMs = (end - start) / 1_000_000
                        samples.add(elapsedMs.coerceAtLeast(1L))
                    } catch (e: Exception) {
                        // skipping
                    }
                }
                // The search stops after the first pair that brings the total to four or more
                // samples; a pair with only three successes moves on, and its samples stay in the
                // same list.
                if (samples.size >= 4) break
            }
            if (samples.size >= 4) break
        }

        // Only the primary host is checked here, with a 1500 ms limit.
        if (samples.isEmpty()) {
            // Fallback to InetAddress ping as a backup
            try {
                val start = System.currentTimeMillis()
                val reachable = InetAddress.getByName(server.host).isReachable(1500)
                val elapsed = System.currentTimeMillis() - start
                if (reachable) {
                    samples.add(elapsed.coerceAtLeast(1L))
                }
            } catch (e: Exception) {
                // Ignore
            }
        }

        if (samples.isEmpty()) {
            return@withContext Pair(0L, 0L)
        }

        // Because the list is sorted, minLat ends as the first element and the neighbour gaps add
        // up to max minus min, so jitter equals (max − min) / (n − 1). Example: 30, 12, 18 sort to
        // 12, 18, 30; gaps 6 and 12 sum to 18, giving latency 12 and jitter 18 / 2 = 9.
        var minLat = Long.MAX_VALUE
        var sumDiffs = 0L
        val sortedSamples = samples.sorted()
        
        for (i in 0 until sortedSamples.size) {
            val ping = sortedSamples[i]
            if (ping < minLat) {
                minLat = ping
            }
            if (i > 0) {
                sumDiffs += abs(ping - sortedSamples[i - 1])
            }
        }
        
        // Integer division; a single sample gives jitter 1, and equal samples give 0, which the
        // floor below raises to 1.
        val jitterMs = if (sortedSamples.size > 1) {
            sumDiffs / (sortedSamples.size - 1)
        } else 1L

        Pair(minLat, jitterMs.coerceAtLeast(1L))
    }

    // Keeps the active connection busy with a small request
    suspend fun sendKeepAlivePulse() = withContext(Dispatchers.IO) {
        // Sends one GET with 1 s connect and read timeouts, reads the body to the end, and
        // swallows any error, so nothing reaches the caller. withHostOverride runs at each call
        // here, so the property is read now rather than at construction.
        try {
            // Tiny request to maintain gateway active status
            val connection = URL(withHostOverride("https://speed.cloudflare.com/cdn-cgi/trace")).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 1000
            connection.readTimeout = 1000
            connection.useCaches = false
            connection.inputStream.use { stream ->
                stream.readBytes()
            }
        } catch (e: Exception) {
            // Background keepalive attempt failed
        }
    }

    // Reads the edge location code from the "colo=" line of a trace response
    internal fun fetchEdgeLocationCode(traceUrl: String): String? {
        // Returns the trimmed value of the first non-empty colo= line, or null when there is none
        // or any connection or read step throws; an empty colo= line is skipped and the scan goes
        // on. The return inside use leaves the whole function, yet the reader is still closed and
        // the finally block still disconnects.
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(traceUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 900
            connection.readTimeout = 900
            connection.useCaches = false
            
            BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    if (line.startsWith("colo=")) {
                        val colo = line.removePrefix("colo=").trim()
                        if (colo.isNotEmpty()) return colo
                    }
                    line = reader.readLine()
                }
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    // Multi-stream download speed measurement
    private suspend fun measureDownloadSpeed(
        server: SpeedTestServer? = null,
        durationMs: Long = 6000,
        onProgress: suspend (speedMbps: Float, elapsedMs: Float, progressFraction: Float) -> Unit
    ): Pair<Float, Float> = withContext(Dispatchers.IO) {
        // Use fastest server if none provided
        val resolvedServer = server ?: getCachedFastestServer()
        // Both values are written by each tryDownloadWithUrl attempt and read by the fallback loop
        // after each call; the function returns them as a pair of Mbps and jitter.
        var finalStableSpeed = 0f
        var trackedJitter = 0L

        // Helper function to try a specific download URL
        suspend fun tryDownloadWithUrl(url: String): Boolean = coroutineScope {
            // Returns true when an attempt reaches the end with a positive speed, and because that
            // speed is floored at 1, every attempt that gets there returns true. An exception
            // returns false even when it left a partial speed in finalStableSpeed.
            var totalBytesRead = 0L
            val activeThreadCount = 8 // Use 8 concurrent connections
            
            // Speed sampling tracking lists for stable mean/variance stabilization
            val sampledSpeeds = mutableListOf<Float>()
            val recordedLatencies = mutableListOf<Long>()
            var startTime = 0L

            try {
                val streamResolver: suspend () -> Pair<Int, InputStream?> = {
                    var responseCode = HttpURLConnection.HTTP_OK
                    
                    // Open parallel connections to the same URL
                    var mainStream: InputStream? = null
                    
                    val workerJobs = Array(activeThreadCount) {
                        // Eight requests to the same URL are opened concurrently on the IO
                        // dispatcher; each async yields the body stream, or null when opening or
                        // reading the status throws.
                        async {
                            try {
                                val urlObj = URL(url)
                                val connection = urlObj.openConnection() as HttpURLConnection
                                connection.requestMethod = "GET"
                                connection.connectTimeout = 3500
                                connection.readTimeout = 3500
                                connection.useCaches = false
                                connection.setRequestProperty("Cache-Control", "no-cache")
                                connection.setRequestProperty("Connection", "keep-alive")
                                connection.inputStream
                            } catch (e: Exception) {
                                null
                            }
                        }
                    }
                    
                    val connectedInputs = workerJobs.mapNotNull { it.await() }
                    if (connectedInputs.isNotEmpty()) {
                        // Use the first connection's stream as the main stream to aggregate over
                        mainStream = connectedInputs[0]
                        // Only the first stream that opened is read; the others stay open until
                        // the finally block closes them.
                        responseCode = HttpURLConnection.HTTP_OK
                        // The clock starts only after every open has been awaited, so connection
                        // setup is not counted in the speed.
                        startTime = System.currentTimeMillis()
                        // Each read takes up to 64 KiB.
                        val buffer = ByteArray(65536)
                        var bytesRead = 0
                        var lastProgressTs = 0L

                        try {
                            while (mainStream.read(buffer).also { bytesRead = it } != -1) {
                                val now = System.currentTimeMillis()
                                val elapsed = now - startTime
                            
                                totalBytesRead += bytesRead
                                val elapsedSec = elapsed / 1000f
                                // Example: 12,500,000 bytes after 2 s gives 12,500,000 × 8 /
                                // (1,000,000 × 2) = 50 Mbps; within the first millisecond
                                // elapsedSec is 0, so 0 is reported rather than dividing by zero.
                                val speedMbps = if (elapsedSec > 0) {
                                    (totalBytesRead * 8f) / (1_000_000f * elapsedSec)
                                } else 0f
                            
                                // Not clamped: 3 s into a 6 s run gives 0.5, and the last read can
                                // report slightly more than 1.
                                val progressFraction = elapsedSec / (durationMs / 1000f)

                                // Record elapsed time at each read
                                val instantaneousLatency = elapsed.coerceAtLeast(1L)
                                // Holds the time since the start at each read, not the gap between
                                // reads, and feeds InternetQualityMonitor.jitterMs below.
                                recordedLatencies.add(instantaneousLatency)

                                // Reads in the first second are left out of the averaged samples
                                // but still count toward totalBytesRead.
                                if (elapsedSec >= 1.0f) {
                                    sampledSpeeds.add(speedMbps)
                                }

                                // Progress is reported at most once per 150 ms; lastProgressTs
                                // starts at 0, so the first read always reports.
                                if (now - lastProgressTs >= 150L) {
                                    lastProgressTs = now
                                    onProgress(speedMbps, elapsed.toFloat(), progressFraction)
                                }
                                // The loop also ends at end of stream, so a body smaller than the
                                // duration allows finishes early.
                                if (elapsed >= durationMs) break // Max duration reached
                            }
                        } finally {
                            // Closed whether the loop ends or read throws.
                            mainStream.close()
                            // Streams opened but not read are closed here too, so none of the
                            // eight stays open.
                            connectedInputs.drop(1).forEach { it.close() }
                        }
                    } else {
                        // No request opened, so the attempt fails without reading anything.
                        responseCode = -1
                    }
                    
                    Pair(responseCode, mainStream)
                }

                // The resolver runs at once and reads the whole transfer; only the status half of
                // its pair is used.
                val responseCode = streamResolver().first

                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    return@coroutineScope false
                }
            } catch (e: Exception) {
                // Try to calculate what we downloaded before the failure
                val elapsedTime = if (startTime > 0) System.currentTimeMillis() - startTime else 0L
                // Partial data counts only after more than one second: 25,000,000 bytes in 4 s
                // records 50 Mbps, but the attempt still returns false, so the caller moves on and
                // the whole run returns (0, 0) if every URL fails.
                if (elapsedTime > 1000L) { // At least 1 second of data
                    val elapsedSec = elapsedTime / 1000f
                    val finalSpeed = (totalBytesRead * 8f) / (1_000_000f * elapsedSec)
                    finalStableSpeed = finalSpeed.coerceAtLeast(1f)
                }
                return@coroutineScope false
            }
            
            // The mean of the cumulative speeds sampled after the first second, e.g. 40, 50 and 60
            // give 50. With no samples, because the stream ended within a second, the total bytes
            // over the elapsed time are used; startTime is set here because this point is reached
            // only after a stream opened.
            finalStableSpeed = if (sampledSpeeds.isNotEmpty()) {
                sampledSpeeds.average().toFloat().coerceAtLeast(1f)
            } else {
                val elapsedSec = (System.currentTimeMillis() - startTime) / 1000f
                val secondFallbackSpeed = if (elapsedSec > 0) {
                    (totalBytesRead * 8f) / (1_000_000f * elapsedSec)
                } else 0f
                secondFallbackSpeed.coerceAtLeast(1f)
            }

            // Reset on every attempt; fewer than three reads leave jitter at 1.
            trackedJitter = 1L
            if (recordedLatencies.size >= 3) {
                trackedJitter = InternetQualityMonitor.jitterMs(recordedLatencies).coerceAtLeast(1L)
            }
            
            return@coroutineScope finalStableSpeed > 0f
        }

        // Try primary URL first
        val primaryUrl = resolvedServer.downloadUrls.firstOrNull()
        // An empty URL list yields null and no attempt; the fallback list is then empty too, so
        // the result is (0, 0).
        var success = primaryUrl != null && tryDownloadWithUrl(primaryUrl)
        
        // If primary URL failed, try fallback URLs
        if (!success) {
            // Every URL after the first is a fallback, so three URLs give two fallbacks, tried in
            // order until one succeeds.
            val fallbackUrls = resolvedServer.downloadUrls.drop(1)
            android.util.Log.i("SpeedOptimizer", "Primary download URL failed, trying ${fallbackUrls.size} fallbacks")
            for (fallbackUrl in fallbackUrls) {
                android.util.Log.i("SpeedOptimizer", "Trying fallback: $fallbackUrl")
                success = tryDownloadWithUrl(fallbackUrl)
                if (success && finalStableSpeed > 0) {
                    android.util.Log.i("SpeedOptimizer", "Fallback successful: $finalStableSpeed Mbps")
                    break
                }
            }
        }
        
        // If all URLs failed, return 0
        if (!success) {
            android.util.Log.e("SpeedOptimizer", "All download URLs failed")
            // Reached only when the primary and every fallback attempt returned false.
            return@withContext Pair(0f, 0f)
        }

        Pair(finalStableSpeed, trackedJitter.toFloat())
    }

    // Multi-stream upload speed measurement
    private suspend fun measureUploadSpeed(
        server: SpeedTestServer? = null,
        durationMs: Long = 5000,
        onProgress: suspend (speedMbps: Float, elapsedMs: Float, progressFraction: Float) -> Unit
    ): Pair<Float, Float> = withContext(Dispatchers.IO) {
        // Use fastest server if none provided
        val resolvedServer = server ?: getCachedFastestServer()
        // 128 KiB, used both as the write size and as the chunked streaming size.
        val bytesPerChunk = 131072 // 128 KB write chunks
        // Fills the chunk with the byte values 0 to 255 repeated.
        val chunkData = ByteArray(bytesPerChunk) { (it % 256).toByte() }
        // Four POST requests run at the same time against the same URL.
        val activeThreadCount = 4 // 4 parallel uploads
        var finalStableSpeed = 0f
        // Fixed at 1; nothing in the upload path measures it.
        var estimatedJitter = 1L

        // Helper function to try upload to a specific URL
        suspend fun tryUploadWithUrl(url: String): Boolean = coroutineScope {
            // One start time is shared by the four writers and the progress loop, so they all stop
            // against the same deadline.
            var totalBytesUploaded = 0L
            // Atomic because four workers add to it on IO threads while the progress loop reads
            // it; the final total instead comes from the byte counts the workers return.
            val uploadedSoFar = AtomicLong(0L)
            val startTime = System.currentTimeMillis()
            
            // Each worker writes chunks until durationMs has passed since the shared start; a
            // write begun just before the deadline still finishes, so each worker may send one
            // chunk past it.
            val workerJobs = Array(activeThreadCount) {
                async {
                    var uploadBytes = 0L
                    // Declared outside try so finally can disconnect even when a write fails.
                    var connection: HttpURLConnection? = null
                    try {
                        val urlObj = URL(url)
                        connection = urlObj.openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.connectTimeout = 3500
                        connection.readTimeout = 3500
                        connection.useCaches = false
                        connection.setRequestProperty("Cache-Control", "no-cache")
                        connection.setRequestProperty("Content-Type", "application/octet-stream")
                        // Chunked streaming sends the body as it is written instead of buffering
                        // it all to compute a length.
                        connection.setChunkedStreamingMode(bytesPerChunk)
                        
                        val outStream = connection.outputStream
                        while (System.currentTimeMillis() - startTime < durationMs) {
                            outStream.write(chunkData)
                            outStream.flush()
                            uploadBytes += bytesPerChunk
                            uploadedSoFar.addAndGet(bytesPerChunk.toLong())
                        }
                        outStream.close()
                        
                        try {
                            // Reading the status completes the request after the body is closed,
                            // and the reply body is then read through.
                            connection.responseCode
                            connection.inputStream.use { it.readBytes() }
                        } catch (e: Exception) {
                            // Ignore response stream reading errors
                        }
                        connection.disconnect()
                    } catch (e: Exception) {
                        android.util.Log.e("SpeedOptimizer", "Upload thread error: ${e.message}")
                    } finally {
                        runCatching { connection?.disconnect() }
                    }
                    // Bytes written before an exception are still returned, so a worker that
                    // failed midway still adds what it sent.
                    uploadBytes
                }
            }

            // Loop to track and update metrics asynchronously
            launch {
                // This loop reports progress every 200 ms until durationMs passes; coroutineScope
                // waits for it as well, so an attempt lasts at least about durationMs even if
                // every worker fails at once.
                var done = false
                while (!done) {
                    val now = System.currentTimeMillis()
                    val elapsed = now - startTime
                    if (elapsed >= durationMs) {
                        done = true
                        break
                    }
                    
                    val currentSum = uploadedSoFar.get()
                    val elapsedSec = elapsed / 1000f
                    val speedMbps = if (elapsedSec > 0f) (currentSum * 8f) / (1_000_000f * elapsedSec) else 0f
                    val progress = elapsedSec / (durationMs / 1000f)
                    
                    onProgress(speedMbps, elapsed.toFloat(), progress)
                    kotlinx.coroutines.delay(200)
                }
            }

            // Wait for workers to complete upload
            val finalByteList = workerJobs.map { it.await() }
            // The sum of what each worker returned, including workers that stopped on an error.
            totalBytesUploaded = finalByteList.sum()
            
            val totalElapsed = System.currentTimeMillis() - startTime
            // Elapsed time includes waiting for responses after durationMs. An attempt succeeds
            // when it lasted over 800 ms and sent bytes; a slow one reports at least 1 Mbps.
            // Example: 62,500,000 bytes over 5 s is 100 Mbps.
            if (totalElapsed > 800 && totalBytesUploaded > 0) {
                val totalElapsedSec = totalElapsed / 1000f
                val finalSpeed = (totalBytesUploaded * 8f) / (1_000_000f * totalElapsedSec)
                finalStableSpeed = finalSpeed.coerceAtLeast(1f)
                estimatedJitter = 1L
                return@coroutineScope true
            } else {
                return@coroutineScope false
            }
        }

        // Same scheme as the download: the first URL is the primary and the others are tried in
        // order only while attempts fail.
        val primaryUrl = resolvedServer.uploadUrls.firstOrNull()
        var success = primaryUrl != null && tryUploadWithUrl(primaryUrl)
        if (!success) {
            for (fallbackUrl in resolvedServer.uploadUrls.drop(1)) {
                android.util.Log.i("SpeedOptimizer", "Upload fallback: trying $fallbackUrl")
                success = tryUploadWithUrl(fallbackUrl)
                if (success && finalStableSpeed > 0f) break
            }
        }

        if (!success) {
            return@withContext Pair(0f, 0f)
        }

        Pair(finalStableSpeed, estimatedJitter.toFloat())
    }
}

/**
 * JVM system property naming one host (a run on this machine) that every host, address and URL
 * host of the engine is pointed at; unset or blank, they stay exactly as written.
 */
const val HOST_OVERRIDE_PROPERTY = "network.hostOverride"

/**
 * Returns the address unchanged when the property is unset or blank. A value without "://" is
 * treated as a bare host or IP and replaced whole. A URL keeps its protocol, port and path with
 * query (URL.file), and only the host is swapped. A URL with no explicit port has port -1, which
 * the URL constructor keeps as no port.
 */
internal fun withHostOverride(address: String): String {
    // The property is read on every call, so each caller sees its value at the time of the call.
    val host = System.getProperty(HOST_OVERRIDE_PROPERTY)?.takeIf { it.isNotBlank() } ?: return address
    if (!address.contains("://")) return host
    val url = URL(address)
    return URL(url.protocol, host, url.port, url.file).toString()
}
