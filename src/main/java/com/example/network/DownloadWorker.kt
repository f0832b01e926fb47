/*
 * Runs one download loop for the sampler. Each worker cycles through testUrls starting at its own
 * index and streams each response into a reused 128 KB buffer, adding every read to the shared
 * counter. It stops when its coroutine is cancelled, when isRunning turns false or when durationMs
 * has passed since startTime. These checks run both between requests and between reads.
 */
package com.example.network

import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.downloadWorker(
    workerIdx: Int,
    isRunning: AtomicBoolean,
    startTime: Long,
    durationMs: Long,
    testUrls: List<String>,
    streamBytesRead: AtomicLong
) {
    var urlIdx = workerIdx
    val buffer = ByteArray(128 * 1024)
    while (isActive && isRunning.get()) {
        val elapsed = SystemClock.elapsedRealtime() - startTime
        if (elapsed >= durationMs) break
        // Indexing is modulo the list size, so with three URLs worker 4 requests index 1, then 2,
        // then 0; an empty list would throw here.
        val baseUrl = testUrls[urlIdx % testUrls.size]
        urlIdx++
        val separator = if (baseUrl.contains("?")) "&" else "?"
        // The worker index and a nanosecond timestamp make every request URL distinct, alongside
        // the no-cache headers.
        val url = "$baseUrl${separator}w=$workerIdx&t=${System.nanoTime()}"
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2_200
                readTimeout = 2_200
                useCaches = false
                setRequestProperty("Connection", "keep-alive")
                setRequestProperty("Cache-Control", "no-cache, no-store")
                // Identity encoding keeps the counted bytes equal to the body bytes sent over the
                // network.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "TurboTether-SpeedTest/3.0")
            }
            connection.connect()
            BufferedInputStream(connection.inputStream, 256 * 1024).use { input ->
                while (isActive && isRunning.get() && SystemClock.elapsedRealtime() - startTime < durationMs) {
                    val read = input.read(buffer)
                    // A non-positive read ends this response, and the outer loop then opens the
                    // next request.
                    if (read <= 0) break
                    streamBytesRead.addAndGet(read.toLong())
                }
            }
        } catch (e: Exception) {
            // A failed request only ends this cycle; the worker pauses briefly and tries the next URL.
            Log.d("SpeedOptimizerEngine", "Download worker $workerIdx cycle: ${e.message}")
            delay(25)
        } finally {
            connection?.disconnect()
        }
    }
}
