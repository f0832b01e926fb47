/*
 * Runs the Speed Test tab and checks its results against the bytes that StubServers records as
 * moved. The engine times its phases on the device clock, so runClockUntil advances the main
 * looper in 250 ms steps and sleeps briefly between steps to give background work real time, until
 * a screen condition holds. Results are parsed back from their on-screen text, such as "Peak X
 * Mbps" and "N ms". Start, stop and ping are each checked against request or byte counts taken
 * before and after the action.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.network.SpeedOptimizerEngine
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 13: the speed test against the speed stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SpeedTestTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val freshViewModels = FreshViewModelFactory()

    /** The engine times its phases on the device clock, which only the test moves on. */
    private fun runClockUntil(done: () -> Boolean) {
        // The deadline uses wall-clock time, because the device clock only moves when the loop
        // advances it.
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass moves device time by 250 ms and then lets real threads run for 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
    }

    /**
     * Stripping both the prefix and the suffix lets the same parser read the average, peak and
     * gauge labels.
     */
    private fun mbps(tag: String) = compose.textOf(tag).removePrefix("Peak ").removeSuffix(" Mbps").toFloat()

    /** Mbps over the phase's shortest window, as bytes: near what the stand-in moved, never more. */
    private fun assertFromBytesMoved(mbps: Float, windowMs: Long, moved: Long) {
        // 1 Mbps is 125 bytes per ms. For example, 8 Mbps over 5000 ms gives 5,000,000 bytes. The
        // result must exceed a quarter of the bytes moved and may exceed them by at most 1%.
        val bytes = mbps * windowMs * 125.0
        assertTrue("$mbps Mbps over $windowMs ms vs $moved bytes", bytes > moved / 4.0 && bytes <= moved * 1.01)
    }

    @Test
    fun speedTestPicksTheFastestServerAndMeasuresPingDownloadAndUploadOnTheStandIn() {
        compose.openDashboard("tab_speed_test").use {
            // Baselines are read before starting, because the counts accumulate across tests.
            val down0 = standInCount("bytesDown")
            val up0 = standInCount("bytesUp")
            compose.onNodeWithTag("speed_start_button").performScrollTo().performClick()
            runClockUntil { compose.textOf("speed_phase") == "TEST COMPLETE" }
            val server = compose.textOf("speed_server_name")
            // On the one stand-in host the probes tie within a millisecond: any server may win,
            // and one with a trace URL carries the stand-in's edge code.
            assertTrue(server, SpeedOptimizerEngine().speedTestServers.any {
                // A server with an edge trace URL has " (LCL)" appended to its name.
                server == "Fastest: ${it.name}" + if (it.edgeTraceUrl != null) " (LCL)" else ""
            })
            val ping = compose.textOf("ping_result").removeSuffix(" ms").toLong()
            // Both ping and jitter must be at least 1 ms.
            assertTrue(ping >= 1 && compose.textOf("jitter_result").removeSuffix(" ms").toLong() >= 1)
            // The status line repeats the winning server's name and the measured ping.
            assertEquals("Speed test complete • ${server.removePrefix("Fastest: ")} ($ping ms)", compose.textOf("speed_status"))
            val download = mbps("download_result")
            val upload = mbps("upload_result")
            // The download is judged over a 5000 ms window and the upload over 4500 ms.
            assertFromBytesMoved(download, 5_000, standInCount("bytesDown") - down0)
            assertFromBytesMoved(upload, 4_500, standInCount("bytesUp") - up0)
            // Each peak must be at least its phase's reported average.
            assertTrue(mbps("download_result_peak") >= download && mbps("upload_result_peak") >= upload)
        }
    }

    @Test
    fun stopEndsTheTestAndItsTrafficAndPingTestProbesAgain() {
        compose.openDashboard("tab_speed_test").use {
            compose.onNodeWithTag("speed_start_button").performScrollTo().performClick()
            // The test waits until download traffic is actually flowing, so the stop has something
            // to interrupt.
            runClockUntil { compose.textOf("speed_phase") == "TESTING DOWNLOAD" && mbps("speed_gauge_value") > 0f }
            compose.onNodeWithTag("speed_stop_button").performScrollTo().performClick()
            compose.onNodeWithTag("speed_phase").assertTextEquals("READY")
            compose.onNodeWithTag("speed_start_button").assertExists()
            compose.onNodeWithTag("speed_progress").assertDoesNotExist()
            // A first pause lets in-flight transfers finish. Two reads 500 ms apart must then
            // match, showing the download traffic has ended.
            Thread.sleep(500)
            val moved = standInCount("bytesDown")
            Thread.sleep(500)
            assertEquals(moved, standInCount("bytesDown"))

            val traces = standInCount("requests/cdn-cgi/trace")
            compose.onNodeWithTag("ping_test_button").performScrollTo().performClick()
            // The ping test must make at least two trace requests.
            compose.waitUntil(10_000) { standInCount("requests/cdn-cgi/trace") >= traces + 2 }
            // assertIsEnabled throws while the button is disabled, so runCatching turns it into a
            // condition that waitUntil can poll until the ping test finishes.
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("ping_test_button").assertIsEnabled() }.isSuccess }
            assertTrue(compose.textOf("ping_result").removeSuffix(" ms").toLong() >= 1)
        }
    }
}
