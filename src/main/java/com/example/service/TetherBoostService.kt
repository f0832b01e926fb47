package com.example.service

import com.example.network.SpeedOptimizerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Singleton background service state to track turbo mode active status.
 * Prevents spawning duplicate jobs if the user taps the toggle multiple times.
 */
object TetherBoostService {
    @Volatile
    var isRunning: Boolean = false
        private set

    /**
     * SupervisorJob keeps one failed pulse job from cancelling the whole scope, so a later start
     * can still launch.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var boostJob: Job? = null
    private val optimizerEngine = SpeedOptimizerEngine()

    /**
     * Start the periodic keep-alive routine.
     */
    fun startTurboBoost() {
        if (isRunning) return
        isRunning = true

        // Drops any leftover job first, so at most one pulse loop runs at a time.
        boostJob?.cancel()
        boostJob = serviceScope.launch {
            // The isRunning check also ends the loop at its next pass once stopTurboBoost clears
            // the flag.
            while (isActive && isRunning) {
                // Send a keep-alive pulse in the background
                optimizerEngine.sendKeepAlivePulse()
                // delay can be cancelled, so stopping takes effect during the wait, not after the
                // full 5 seconds.
                delay(5000) // Pulse every 5 seconds
            }
        }
    }

    /**
     * Stop the background keep-alive routine.
     */
    fun stopTurboBoost() {
        isRunning = false
        boostJob?.cancel()
        boostJob = null
    }
}
