/*
 * Holds one query outcome: a success flag, result rows keyed by column name, read and write
 * counts, duration and an optional error message.
 */
package com.example.cloudflare

/**
 * Only success is required; a failed result built from it alone has no rows, zero counts and zero
 * duration.
 */
data class D1QueryResult(
    val success: Boolean,
    val rows: List<Map<String, Any?>> = emptyList(),
    val rowsRead: Int = 0,
    val rowsWritten: Int = 0,
    val durationMs: Double = 0.0,
    val errorMessage: String? = null
)
