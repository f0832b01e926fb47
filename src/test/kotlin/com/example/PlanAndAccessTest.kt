/*
 * Signs in users seeded through StubServers.sql and checks where the app leads next: the preview,
 * the plan screen, the dashboard, the update screen, and the Legal & Compliance dialogs. Rows that
 * other tests also read (plans, AppConfig, LegalCompliance) are changed before the app launches
 * and put back in finally. Several tests call waitForSubscriptionCheck before their next step, so
 * that the outcome of the sign-in's check is settled before the test goes on. Subscription rows
 * are written with fixed expiry dates to choose between an active and an expired outcome.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.example.stubs.StubServers
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 6-10: plan and purchase, subscription gate, dashboard preview, update required, Legal & Compliance. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlanAndAccessTest {
    @get:Rule(order = 0)
    val freshViewModels = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun thePlanComesFromTheServerAnUnpaidCheckoutFailsAndAPaymentOpensTheDashboard() {
        pointAppAtStandIn()
        // The first active plan by id is read in full so that every field the test overwrites can
        // be restored later.
        val plan = StubServers.sql("SELECT * FROM plans WHERE is_active = 1 ORDER BY id LIMIT 1").single()
        // 300 over 12 months gives the ₹25 per month asserted below. The features are separated by
        // "|", and "Fast DNS" must appear as its own item.
        StubServers.sql(
            "UPDATE plans SET plan_name = 'Pro plan', amount_inr = 300, duration_months = 12, description = 'All tools', features = 'Boost|Fast DNS' WHERE id = ?",
            plan["id"]
        )
        val name = unique("buy")
        insertUser(name, "pw1234")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.signIn(name, "pw1234")
                compose.waitForTag("preview_banner")
                compose.waitForSubscriptionCheck(scenario)
                compose.tap("end_preview_button")
                compose.waitForText("plan_price", "₹300 / 12 Months")
                compose.onNodeWithTag("plan_name").assertTextContains("Pro plan")
                compose.onNodeWithTag("plan_monthly").assertTextContains("₹25", substring = true)
                compose.onNodeWithTag("plan_description").assertTextContains("All tools")
                compose.onNodeWithText("Fast DNS").assertExists()
                // The first tap on Pay fails and shows "Payment failed". A successful payment is
                // then simulated through onPaymentSuccess.
                compose.tap("pay_button")
                compose.waitForText("payment_error", "Payment failed")
                compose.tap("dismiss_payment_error")
                compose.onNodeWithTag("payment_error").assertDoesNotExist()
                // A success callback with an empty payment id is still treated as a failure.
                scenario.onActivity { it.onPaymentSuccess("") }
                compose.waitForText("payment_error", "Payment failed")

                // A non-empty payment id ends the flow on the dashboard with no preview banner.
                scenario.onActivity { it.onPaymentSuccess("pay_test") }
                compose.waitForTag("tab_dashboard")
                compose.onNodeWithTag("preview_banner").assertDoesNotExist()
                // The subscription row is polled for, since it may appear only after the dashboard
                // does.
                compose.waitUntil(10_000) { subscriptions(name).isNotEmpty() }
                val row = subscriptions(name).single()
                assertEquals("pay_test", row["payment_id"])
                assertEquals("active", row["status"])
                assertEquals(300, row["amount_inr"])
                // expires_at must begin with the year and month twelve months from now, matching
                // duration_months.
                val inAYear = Calendar.getInstance().apply { add(Calendar.MONTH, 12) }.time
                assertTrue(row["expires_at"].toString().startsWith(SimpleDateFormat("yyyy-MM", Locale.US).format(inAYear)))
            }
        } finally {
            // Every field is restored from the saved row, even when an assertion failed.
            StubServers.sql(
                "UPDATE plans SET plan_name = ?, amount_inr = ?, duration_months = ?, description = ?, features = ? WHERE id = ?",
                plan["plan_name"], plan["amount_inr"], plan["duration_months"], plan["description"], plan["features"], plan["id"]
            )
        }
    }

    @Test
    fun anActiveSubscriptionOpensTheDashboardAndAnExpiredOneThePlanMarkedExpired(): Unit = launchOnStandIn().use {
        val active = unique("act")
        insertUser(active, "pw1234")
        // This expiry is far in the future, so the subscription counts as active.
        insertSubscription(active, "2099-01-01 00:00:00")
        val expired = unique("exp")
        insertUser(expired, "pw1234")
        // This expiry is in the past, so the subscription counts as expired.
        insertSubscription(expired, "2020-06-01 00:00:00")

        compose.signIn(active, "pw1234")
        // For an active subscription, the app must settle on the dashboard without the preview
        // banner.
        compose.waitUntil(10_000) { exists("tab_dashboard") && !exists("preview_banner") }
        compose.tap("account_button")
        compose.tap("logout_button")

        compose.signIn(expired, "pw1234")
        compose.tap("end_preview_button")
        compose.waitForTag("plan_expired_notice")
        // Signing in with an expired subscription also rewrites its status to "expired" in the
        // database.
        assertEquals("expired", subscriptions(expired).single()["status"])
    }

    @Test
    fun theGateIsRecheckedOnResumeAndTheMonitorSignsOutAnAccountMadeInactive(): Unit = launchOnStandIn().use { scenario ->
        val name = unique("gate")
        insertUser(name, "pw1234")
        compose.signIn(name, "pw1234")
        compose.tap("end_preview_button")
        compose.waitForTag("pay_button")
        compose.waitForSubscriptionCheck(scenario)

        // The subscription is added only after the plan screen shows, so the earlier check found
        // none.
        insertSubscription(name, "2099-01-01 00:00:00")
        // Moving to STARTED and back to RESUMED triggers a resume, whose recheck now finds the
        // active subscription.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForTag("tab_dashboard")

        StubServers.sql("UPDATE users SET IsActive = 0 WHERE username = ?", name)
        // Fifteen seconds of looper time give the account monitor time to run and see IsActive 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        compose.waitForText("error_message", "account is inactive")
        compose.onNodeWithTag("login_button").assertExists()
    }

    @Test
    fun thePreviewCountsDownAppConfigsSecondsThenShowsThePlan() {
        pointAppAtStandIn()
        val name = unique("pre")
        insertUser(name, "pw1234")
        // The preview countdown takes its starting seconds from this column.
        StubServers.sql("UPDATE AppConfig SET PlanBoxHideSecond = 2")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForAppConfig { it.planBoxHideSecond == 2 }
                compose.signIn(name, "pw1234")
                // The dashboard tab stays visible behind the preview while the countdown runs.
                compose.waitForText("preview_countdown", "2s left")
                compose.onNodeWithTag("tab_dashboard").assertExists()
                // Each second of looper time lowers the countdown by one. At zero the plan screen
                // replaces the preview.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                compose.waitForText("preview_countdown", "1s left")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                compose.waitForTag("pay_button")
                // The sign-in's subscription check, slower here than the preview, must not start it again.
                compose.waitForSubscriptionCheck(scenario)
                compose.onNodeWithTag("preview_banner").assertDoesNotExist()
            }
        } finally {
            // The column is set back to 6 afterwards.
            StubServers.sql("UPDATE AppConfig SET PlanBoxHideSecond = 6")
        }
    }

    @Test
    fun aVersionMismatchShowsTheUpdateScreenUntilCheckAgainFindsItMatches(): Unit = launchOnStandIn().use { scenario ->
        val name = unique("old")
        // The version 0.9 differs from the active 1.0, so signing in leads to the update screen.
        insertUser(name, "pw1234", version = "0.9")
        compose.signIn(name, "pw1234")
        compose.waitForTag("update_required_title")
        compose.onNodeWithTag("update_url").assertTextContains("https://", substring = true)
        // The dashboard stays hidden while an update is required.
        compose.onNodeWithTag("tab_dashboard").assertDoesNotExist()
        compose.waitForSubscriptionCheck(scenario)

        // Once the stored version matches, Check again may lead either to the dashboard or to the
        // plan, depending on the subscription state.
        StubServers.sql("UPDATE users SET currentVersion = '1.0' WHERE username = ?", name)
        compose.tap("check_again_button")
        compose.waitUntil(10_000) { !exists("update_required_title") && (exists("tab_dashboard") || exists("pay_button")) }
    }

    @Test
    fun legalAndComplianceOpensTheServersPolicySectionsWithTheSupportEmail() {
        pointAppAtStandIn()
        // The unique key is upper case, while the menu item's tag uses the lower-case form.
        val key = unique("TEST_POLICY_").uppercase(Locale.US)
        // The assertions below show that the Content text before "::" becomes the section heading
        // and the text after it becomes the body, with {supportEmail} replaced by the support
        // address.
        StubServers.sql(
            "INSERT INTO LegalCompliance (PolicyKey, Title, Subtitle, Content, DisplayOrder) VALUES (?, 'Test Policy', 'From the server', 'Reach us::Write to {supportEmail}', 99)",
            key
        )
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.tap("legal_compliance_button")
                compose.tap("policy_menu_item_${key.lowercase(Locale.US)}")
                compose.onNodeWithText("Reach us").assertExists()
                compose.onNodeWithText("Write to support@mail.example").assertExists()
                compose.tap("policy_dialog_close_button")
                // Closing the dialog removes its contents from the screen.
                compose.onNodeWithText("Reach us").assertDoesNotExist()
            }
        } finally {
            // The test row is deleted so that later tests see only the server's own policies.
            StubServers.sql("DELETE FROM LegalCompliance WHERE PolicyKey = ?", key)
        }
    }

    /**
     * This returns a Boolean instead of throwing, so it can be used inside waitUntil conditions.
     */
    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun subscriptions(user: String) = StubServers.sql("SELECT * FROM subscriptions WHERE username = ?", user)

    /**
     * Each row shares the same plan, payment id, amount and start date. Only the expiry varies,
     * and it decides whether the subscription is active.
     */
    private fun insertSubscription(user: String, expiresAt: String) = StubServers.sql(
        "INSERT INTO subscriptions (username, plan_name, payment_id, amount_inr, started_at, expires_at) VALUES (?, 'Base plan', 'pay_seed', 149, '2020-01-01 00:00:00', ?)",
        user, expiresAt
    )
}
