/*
 * Names each speed test stage and pairs it with an uppercase status label.
 */
package com.example.model

enum class SpeedTestPhase(val label: String) {
    IDLE("READY"),
    PING("TESTING PING & JITTER"),
    DOWNLOAD("TESTING DOWNLOAD"),
    UPLOAD("TESTING UPLOAD"),
    COMPLETED("TEST COMPLETE")
}
