/*
 * Opens the Dashboard tab and checks what it reports about the device against Robolectric's
 * shadows and the host machine's real interfaces. Network transports and traffic counters are set
 * through ShadowConnectivityManager and ShadowTrafficStats. The main looper's clock moves only
 * when idle advances it, so every refresh and rate calculation the test asserts happens at a point
 * the test chooses. Turbo Boost is checked by counting the trace requests that StubServers records
 * before, during and after the switch is on.
 */
package com.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrafficStats

/** Jobs 11 and 12: the Dashboard tab shows the device (Robolectric's shadows), Turbo Boost pulses. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val freshViewModels = FreshViewModelFactory()

    /**
     * The getter fetches the application anew each time it is read.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The main looper runs every task that falls due within `ms` of device time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The machine's own interfaces are the device's here (java.net is not shadowed).
    private val hostInterfaces get() = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }

    /**
     * Interface names are matched by lower-cased prefix. For example, "wlan0" matches
     * hostHas("wlan").
     */
    private fun hostHas(vararg prefixes: String) = hostInterfaces.any { i -> prefixes.any { i.name.lowercase().startsWith(it) } }

    /**
     * The status rows show the text "Active" or "Off", not a switch state.
     */
    private fun assertFlag(tag: String, on: Boolean) = compose.onNodeWithTag(tag).assertTextEquals(if (on) "Active" else "Off")

    @Test
    fun dashboardShowsTetheringStateLiveRatesAndOpensSettings() {
        // These are vars because the rate loop below keeps raising them.
        var rx = 1_000_000
        var tx = 500_000
        ShadowTrafficStats.setTotalRxBytes(rx)
        ShadowTrafficStats.setTotalTxBytes(tx)
        compose.openDashboard().use {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            // This replaces the active network's capabilities with a set that carries only the
            // given transport.
            fun activeTransport(transport: Int) = shadowOf(cm).setNetworkCapabilities(
                cm.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
            )
            activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            idle(1_300) // the tethering state refreshes every 1.25 s
            // Only the flag for the shadowed transport is certain. The other flags follow whatever
            // interfaces the host machine has.
            assertFlag("status_cellular", true)
            assertFlag("status_wifi", hostHas("wlan"))
            assertFlag("status_usb", hostHas("rndis", "usb"))
            assertFlag("status_hotspot", hostHas("ap", "swlan"))
            activeTransport(NetworkCapabilities.TRANSPORT_WIFI)
            idle(1_300)
            // Once the transport is Wi-Fi, the cellular flag depends only on host interfaces named
            // rmnet, ccmni or pdp.
            assertFlag("status_cellular", hostHas("rmnet", "ccmni", "pdp"))
            assertFlag("status_wifi", true)
            // Every up, non-loopback host interface that has an IPv4 address must have a row
            // tagged with its name, showing its MTU and its addresses joined by ", ".
            hostInterfaces.forEach { i ->
                val v4 = i.inetAddresses.toList().filterIsInstance<Inet4Address>().map { it.hostAddress!! }
                if (v4.isNotEmpty()) {
                    compose.onNodeWithTag("interface_${i.name}")
                        .assert(hasAnyDescendant(hasText("MTU ${i.mtu}", substring = true)))
                        .assert(hasAnyDescendant(hasText(v4.joinToString(", "))))
                }
            }

            // The counters grow by 512 KiB down and 256 KiB up every 250 ms: 2 and 1 MiB/s. Frames
            // would move the device clock on by 15 ms each unless the Choreographer waits for it.
            ShadowChoreographer.setPaused(true)
            // Eight steps of 250 ms make 2 s. That adds 4 MiB received and 2 MiB sent, which are
            // the session totals asserted below, so MB on screen means 1024 × 1024 bytes.
            repeat(8) {
                rx += 512 * 1024
                tx += 256 * 1024
                ShadowTrafficStats.setTotalRxBytes(rx)
                ShadowTrafficStats.setTotalTxBytes(tx)
                idle(250)
            }
            // The Choreographer is resumed before the asserts so that Compose can draw the new
            // values.
            ShadowChoreographer.setPaused(false)
            compose.onNodeWithTag("download_rate").assertTextEquals("2.00 MB/s")
            compose.onNodeWithTag("upload_rate").assertTextEquals("1.00 MB/s")
            compose.onNodeWithTag("session_download").assertTextEquals("4.00 MB")
            compose.onNodeWithTag("session_upload").assertTextEquals("2.00 MB")
            // The start-up ping against the stand-in.
            compose.waitUntil(10_000) { compose.textOf("ping_value") != "0 ms" }
            // By the time the ping is set, jitter must be set as well.
            assertNotEquals("0 ms", compose.textOf("jitter_value"))

            compose.onNodeWithTag("tethering_settings_button").performScrollTo().performClick()
            // nextStartedActivity takes the Intent that the tap started. Each button must open its
            // own system settings action.
            assertEquals("android.settings.TETHER_SETTINGS", shadowOf(app).nextStartedActivity.action)
            compose.onNodeWithTag("hotspot_settings_button").performScrollTo().performClick()
            assertEquals("android.settings.WIFI_AP_SETTINGS", shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun turboBoostSendsKeepAlivePulsesToTheStandInUntilTurnedOff() {
        compose.openDashboard().use {
            compose.waitUntil(10_000) { compose.textOf("ping_value") != "0 ms" } // start-up probe done
            // This is the key under which StubServers counts requests to the trace path.
            val pulses = "requests/cdn-cgi/trace"
            val before = standInCount(pulses)
            compose.onNodeWithTag("turbo_boost_switch").performScrollTo().performClick()
            // The test waits for at least one new pulse after switching on, not for a fixed count.
            compose.waitUntil(5_000) { standInCount(pulses) > before }
            compose.onNodeWithTag("turbo_boost_switch").assertIsOn()
            compose.onNodeWithTag("turbo_boost_status").assertTextEquals("Active: keep-alive pulses running")
            compose.onNodeWithText("RRC Baseband Keep-Alive").assertExists()

            compose.onNodeWithTag("turbo_boost_switch").performScrollTo().performClick()
            // The count is read straight after switching off, so any pulse after this point would
            // come from a loop that is still running.
            val afterOff = standInCount(pulses)
            Thread.sleep(5_500) // the loop pulses every 5 s
            // An unchanged count across more than one pulse interval shows the loop has stopped.
            assertEquals(afterOff, standInCount(pulses))
            compose.onNodeWithTag("turbo_boost_switch").assertIsOff()
            compose.onNodeWithTag("turbo_boost_status").assertTextEquals("Off")
            compose.onNodeWithText("RRC Baseband Keep-Alive").assertDoesNotExist()
        }
    }
}
