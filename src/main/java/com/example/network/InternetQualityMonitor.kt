package com.example.network

import kotlin.math.abs

/**
 * Connection quality figures computed from timing samples.
 */
object InternetQualityMonitor {
    /**
     * Mean gap between consecutive samples in ms: [20, 30, 40] gives 10; fewer than two samples
     * give 0.
     */
    fun jitterMs(samples: List<Long>): Long {
        if (samples.size < 2) return 0L
        return samples.zipWithNext { a, b -> abs(b - a) }.sum() / (samples.size - 1)
    }
}
