/*
 * Runs one upload stream that repeatedly POSTs a fixed-size body until the duration elapses,
 * isRunning is cleared or the coroutine is cancelled. Each cycle opens a connection to the next
 * URL in rotation and writes the body in chunks. Every chunk written is added to the shared
 * streamBytesSent counter. The starting index is workerIdx, so workers with different indices
 * begin on different URLs.
 */
package com.example.network

import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.uploadWorker(
        workerIdx: Int,
        isRunning: AtomicBoolean,
        startTime: Long,
        durationMs: Long,
        uploadUrls: List<String>,
        streamBytesSent: AtomicLong
    ) {
        val chunkSize = 32 * 1024 // 32KB chunk
        // The payload pattern is offset by workerIdx, so each worker sends different bytes.
        val chunkData = ByteArray(chunkSize) { ((workerIdx + it) % 127).toByte() }
        val streamLength = 512 * 1024
        // 524,288 / 32,768 = 16 chunk writes per connection.
        val writesPerConnection = streamLength / chunkData.size
        var rotationIndex = workerIdx
        while (isActive && isRunning.get() && (SystemClock.elapsedRealtime() - startTime) < durationMs) {
            // uploadUrls must not be empty, or the modulo throws ArithmeticException.
            val rawUrl = uploadUrls[rotationIndex % uploadUrls.size]
            rotationIndex++
            val url = "$rawUrl?w=$workerIdx&t=${System.nanoTime()}"
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 2200
                conn.readTimeout = 2200
                conn.useCaches = false
                // The declared length must equal the bytes written; stopping the inner loop early
                // leaves the body short of 512 KB.
                conn.setFixedLengthStreamingMode(streamLength)
                conn.setRequestProperty("Connection", "keep-alive")
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.setRequestProperty("User-Agent", "TurboTether-SpeedTest/3.0")

                val os = conn.outputStream
                var writesInConnection = 0
                while (writesInConnection < writesPerConnection && isActive && isRunning.get()) {
                    os.write(chunkData)
                    os.flush()
                    // Bytes are counted as soon as they are flushed to the stream, before the
                    // server answers.
                    streamBytesSent.addAndGet(chunkData.size.toLong())
                    writesInConnection++
                }
                os.close()
                // Reading the response code finishes the exchange; any failure here is ignored.
                runCatching { conn.responseCode }
            } catch (e: Exception) {
                Log.d("SpeedOptimizerEngine", "Upload worker $workerIdx cycle: ${e.message}")
                // A short pause after a failed cycle keeps errors from spinning the loop.
                delay(25)
            } finally {
                runCatching { conn?.disconnect() }
            }
        }
    }
