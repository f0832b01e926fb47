package com.example

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 14-16: the TTL & MTU, DNS Turbo and Checklist tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TuningTabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val freshViewModels = FreshViewModelFactory()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Scrolls before clicking so nodes below the fold on the 411x891dp screen can be clicked;
     * unlike the shared tap extension, it does not wait for the tag to appear.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Each call takes the next recorded started intent off the shadow's queue, so every assertion
     * checks the intent started by the tap just before it.
     */
    private fun startedAction() = shadowOf(app).nextStartedActivity?.action

    @Test
    fun copyPutsTheExactTtlRevertAndMtuCommandsOnTheClipboard() {
        compose.openDashboard("tab_ttl_mtu").use {
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            // Taps a copy button and returns the text of the clip's first item; the !! fails the
            // test if no clip was set.
            fun copied(tag: String): String {
                tap(tag)
                return clipboard.primaryClip!!.getItemAt(0).text.toString()
            }
            compose.onNodeWithText("macOS").assertExists()
            assertEquals("netsh int ipv4 set glob defaultcurhoplimit=65", copied("copy_ttl_windows"))
            assertEquals("sudo sysctl -w net.inet.ip.ttl=64", copied("copy_revert_apple"))
            assertEquals("sudo sysctl -w net.ipv4.ip_default_ttl=65", copied("copy_ttl_linux"))
            assertEquals("sudo ifconfig en0 mtu 1440", copied("copy_mtu_2"))
        }
    }

    @Test
    fun dnsBenchmarkMeasuresEveryResolverOnTheStandIn() {
        compose.openDashboard("tab_dns").use {
            compose.onNodeWithText("Private DNS: one.one.one.one").assertExists()
            // The counter is a process-wide System property that keeps growing across tests, so
            // only the increase is checked: plus 10 at two connects each means five resolvers.
            val accepts = standInCount("accepts53")
            tap("dns_benchmark_button")
            // runCatching turns the failed assertion into false, so the benchmark counts as done
            // once its button is enabled again.
            compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("dns_benchmark_button").assertIsEnabled() }.isSuccess }
            // Two connects to port 53 per resolver; with the host setting every resolver is 127.0.0.1.
            compose.waitUntil(5_000) { standInCount("accepts53") == accepts + 10 }

            tap("private_dns_settings_button")
            assertEquals("android.settings.WIRELESS_SETTINGS", startedAction())
        }
    }

    @Test
    fun checklistItemsToggleAndTheirActionsOpenSettings() {
        compose.openDashboard("tab_guide").use {
            tap("checklist_item_usb_30_port")
            // Two taps on the same item check that it toggles on and then back off.
            compose.onNodeWithTag("checklist_item_usb_30_port").assertIsOn()
            tap("checklist_item_usb_30_port")
            compose.onNodeWithTag("checklist_item_usb_30_port").assertIsOff()

            tap("checklist_action_hotspot_5ghz_band")
            assertEquals("android.settings.WIFI_AP_SETTINGS", startedAction())
            tap("checklist_action_fast_private_dns")
            assertEquals("android.settings.WIRELESS_SETTINGS", startedAction())
            // Mobile network: screens that do not resolve are skipped until one does.
            shadowOf(app).checkActivities(true)
            // Registers an APN settings activity whose filter matches APN_SETTINGS with the
            // default category, so with activity checking on only that intent resolves.
            val apn = ComponentName("com.android.settings", "com.android.settings.ApnSettings")
            shadowOf(app.packageManager).addActivityIfNotPresent(apn)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                apn, IntentFilter("android.settings.APN_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) }
            )
            tap("checklist_action_apn_protocol_ipv4_ipv6")
            assertEquals("android.settings.APN_SETTINGS", startedAction())
        }
    }
}
