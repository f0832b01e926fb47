/*
 * Fires one HEAD request with 1.5-second timeouts, ignoring both the result and any exception, and
 * returns Unit either way.
 */
package com.example.network

import java.net.HttpURLConnection
import java.net.URL

private fun sendKeepAlivePulse() = try {
            val connection = (URL("https://connectivitycheck.gstatic.com/generate_204").openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 1500
                readTimeout = 1500
                useCaches = false
            }
            try {
                // Reading responseCode is what sends the request; its value is discarded.
                connection.responseCode
            } finally {
                runCatching { connection.disconnect() }
            }
        } catch (_: Exception) {
        }
