/*
 * Drives the sign-in screen through Compose test tags under Robolectric, then checks both the
 * screen and the database rows that StubServers.sql reads back. Each test opens MainActivity
 * inside `use`, so the scenario is closed when the test ends. Most tests open it through
 * launchOnStandIn. The first and last tests launch MainActivity themselves, because they must
 * first start the servers or change AppConfig. User names come from unique(...), so rows left
 * behind by one test do not collide with another test's rows. Shared rows that a test changes are
 * put back in a finally block.
 */
package com.example

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import com.example.cloudflare.AppConfig
import com.example.cloudflare.CloudflareConfigManager
import com.example.cloudflare.CryptoUtils
import com.example.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config


/** Jobs 1-5: server settings, register, sign in, Google sign-in, sign out, on the D1 stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountsTest {
    /**
     * With order 0 this is the outer rule, so it wraps the compose rule at order 1 and everything
     * that rule runs for each test.
     */
    @get:Rule(order = 0)
    val freshViewModels = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun serverSettingsSaveTheWorkerUrlAndTestConnectionCreatesAndSeedsTheTables() {
        // The servers are started before the first sql call, which depends on them.
        StubServers.startAll()
        // Dropping AppVersion first means the later query can pass only if Test connection
        // recreates and seeds the table, not because an earlier run left it behind.
        StubServers.sql("DROP TABLE IF EXISTS AppVersion")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("server_settings_toggle")
            compose.type("worker_url_field", StubServers.d1BaseUrl)
            compose.tap("save_config_button")
            compose.tap("test_connection_button")
            // The status is waited for rather than asserted at once, because it changes only after
            // the connection request returns.
            compose.waitForText("connection_status", "Connected!")
            compose.onNodeWithTag("connection_latency").assertTextContains(" ms", substring = true)
            assertEquals(StubServers.d1BaseUrl, CloudflareConfigManager(RuntimeEnvironment.getApplication()).getConfig().workerUrl)
            // sqlite_master lists every table. On failure, the assertion message prints the list
            // that was actually found.
            val tables = StubServers.sql("SELECT name FROM sqlite_master WHERE type = 'table'").map { it["name"] }
            assertTrue(tables.toString(), tables.containsAll(listOf("users", "subscriptions", "plans", "AppConfig", "LegalCompliance", "AppVersion")))
            // single() fails on zero or on several active rows, so seeding must leave exactly one
            // active version.
            assertEquals("1.0", StubServers.sql("SELECT VersionName FROM AppVersion WHERE IsActive = 1").single()["VersionName"])
        }
    }

    @Test
    fun testConnectionReportsAnUnreachableWorker(): Unit = launchOnStandIn().use {
        compose.tap("server_settings_toggle")
        // The address is loopback port 1, which is expected to have no listener, so the connection
        // attempt fails.
        compose.type("worker_url_field", "https://127.0.0.1:1/")
        compose.tap("save_config_button")
        compose.tap("test_connection_button")
        compose.waitForText("connection_status", "Connection error")
        // Failure is also signalled by an element whose content description is "Connection
        // failed".
        compose.onNodeWithContentDescription("Connection failed").assertExists()
    }

    @Test
    fun registerCreatesTheAccountAndOpensTheDashboardPreview(): Unit = launchOnStandIn().use {
        val name = unique("reg")
        compose.tap("toggle_mode_button")
        compose.type("username_field", name)
        compose.type("password_field", "secret1")
        compose.tap("register_button")
        compose.waitForTag("preview_banner")
        // single() also proves the name was stored only once.
        val row = StubServers.sql("SELECT password_hash, salt, IsActive, currentVersion FROM users WHERE username = ?", name).single()
        assertEquals(1, row["IsActive"])
        assertEquals("1.0", row["currentVersion"])
        // The stored hash must differ from the plain password.
        assertNotEquals("secret1", row["password_hash"])
        assertNotEquals(CryptoUtils.sha256("$name:secret1:${row["salt"]}"), row["password_hash"])
    }

    @Test
    fun registerRefusesShortNamesSpacesShortPasswordsAndTakenNames(): Unit = launchOnStandIn().use {
        val taken = unique("tkn")
        // The account is created beforehand so that the last case in the list meets a name already
        // in use.
        insertUser(taken, "pw1234")
        compose.tap("toggle_mode_button")
        // Each triple holds a user name, a password, and a part of the error text that the attempt
        // must show.
        for ((user, password, message) in listOf(
            Triple("ab", "pw1234", "at least 3 characters"),
            Triple("a b", "pw1234", "cannot contain spaces"),
            Triple(unique("u"), "pw1", "Password must be at least 4 characters"),
            Triple(taken, "pw1234", "is already taken")
        )) {
            compose.type("username_field", user)
            compose.type("password_field", password)
            compose.tap("register_button")
            compose.waitForText("error_message", message)
        }
        // The refused attempt to register the taken name must not add a second row for it.
        assertEquals(1, StubServers.sql("SELECT id FROM users WHERE username = ?", taken).size)
    }

    @Test
    fun signInWithThePasswordEyeAWrongPasswordDismissedThenTheRightOne(): Unit = launchOnStandIn().use {
        val name = unique("sig")
        // An account stored in the earlier single-round SHA-256 form still signs in.
        StubServers.sql("INSERT INTO users (username, password_hash, salt) VALUES (?, ?, ?)", name, CryptoUtils.sha256("$name:right-pw:s1"), "s1")
        compose.type("username_field", name)
        compose.type("password_field", "wrong-pw")
        // The matcher holds only while the field masks its text. The test asserts its negation
        // once the eye has been tapped.
        val hidden = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        compose.onNodeWithTag("password_field").assert(hidden)
        compose.tap("password_visibility_toggle")
        compose.onNodeWithTag("password_field").assert(!hidden)
        compose.tap("login_button")
        compose.waitForText("error_message", "Incorrect password")
        // Dismissing the error removes the message node entirely, not just its text.
        compose.tap("dismiss_error_button")
        compose.onNodeWithTag("error_message").assertDoesNotExist()
        compose.type("password_field", "right-pw")
        compose.tap("login_button")
        compose.waitForTag("preview_banner")
        compose.tap("account_button")
        // The account panel names the user who has just signed in with the stored single-round
        // hash.
        compose.onNodeWithTag("signed_in_user").assertTextContains(name, substring = true)
    }

    @Test
    fun signInRefusesUnknownAndInactiveAccounts(): Unit = launchOnStandIn().use {
        val inactive = unique("ina")
        // The account is made with IsActive 0, so the correct password is refused for a different
        // reason.
        insertUser(inactive, "pw1234", active = 0)
        // Both cases use the right password. The first fails because the name is unknown, the
        // second because the account is inactive.
        for ((user, message) in listOf(unique("nobody") to "not found", inactive to "account is inactive")) {
            compose.signIn(user, "pw1234")
            compose.waitForText("error_message", message)
        }
        // The sign-in button is still present, so neither refused attempt left the sign-in screen.
        compose.onNodeWithTag("login_button").assertExists()
    }

    @Test
    fun googleSignInFallsBackToTheAccountPickerAndRegistersThePickedAddress(): Unit = launchOnStandIn().use { scenario ->
        val email = unique("g") + "@example.com"
        compose.tap("google_sign_in_button")
        val picker = compose.answerAccountPicker(scenario, Activity.RESULT_OK, email)
        // The Intent sent to the picker must allow only Google accounts.
        assertEquals(listOf("com.google"), picker.getStringArrayExtra("allowableAccountTypes")?.toList())
        compose.waitForTag("preview_banner")
        // Picking an address that has no account registers it as an active user.
        assertEquals(1, StubServers.sql("SELECT IsActive FROM users WHERE username = ?", email).single()["IsActive"])
    }

    @Test
    fun googlePickerCancelledFailedOrAlreadyRegistered(): Unit = launchOnStandIn().use { scenario ->
        val email = unique("known") + "@example.com"
        insertUser(email, "pw1234")
        compose.tap("google_sign_in_button")
        // A cancelled picker is silent: the button is enabled again and no error is shown.
        compose.answerAccountPicker(scenario, Activity.RESULT_CANCELED, null)
        compose.onNodeWithTag("google_sign_in_button").assertIsEnabled()
        compose.onNodeWithTag("error_message").assertDoesNotExist()
        compose.tap("google_sign_in_button")
        // RESULT_OK with no address is treated as a failed selection.
        compose.answerAccountPicker(scenario, Activity.RESULT_OK, null)
        compose.waitForText("error_message", "selection failed")
        compose.tap("google_sign_in_button")
        // The known address in upper case signs the user in instead of registering a second
        // account.
        compose.answerAccountPicker(scenario, Activity.RESULT_OK, email.uppercase())
        compose.waitForTag("preview_banner")
        compose.tap("account_button")
        compose.onNodeWithTag("signed_in_user").assertTextContains(email, substring = true)
        // Exactly one row has a lower-cased name equal to the address, so no duplicate was
        // created.
        assertEquals(1, StubServers.sql("SELECT id FROM users WHERE LOWER(username) = ?", email).size)
    }

    @Test
    fun signOutFromTheAccountPanel(): Unit = launchOnStandIn().use {
        val name = unique("out")
        insertUser(name, "pw1234")
        compose.signIn(name, "pw1234")
        compose.waitForTag("preview_banner")
        compose.tap("account_button")
        compose.tap("logout_button")
        compose.waitForText("success_message", "Signed out")
        compose.onNodeWithTag("login_button").assertExists()
        // Signing out also clears the saved session, so getSavedSession returns null.
        assertEquals(null, CloudflareConfigManager(RuntimeEnvironment.getApplication()).getSavedSession())
    }

    @Test
    fun signOutIsOfferedNowhereWhileAppConfigForbidsIt() {
        pointAppAtStandIn()
        val name = unique("stay")
        insertUser(name, "pw1234")
        // The flag is set before launch, and the test later waits for the app's config to report
        // canSignOut as false.
        StubServers.sql("UPDATE AppConfig SET IsAllowSignOut = 0")
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.signIn(name, "pw1234")
                compose.waitForTag("preview_banner")
                // The test waits for the loaded config before checking, so a missing button cannot
                // come from a config that has not arrived yet.
                compose.waitForAppConfig { !it.canSignOut }
                compose.tap("account_button")
                compose.onNodeWithTag("signed_in_user").assertExists()
                compose.onNodeWithTag("logout_button").assertDoesNotExist()
                compose.tap("open_dashboard_button")
                // The sign-out button is also checked on the plan screen, which is reached by
                // ending the preview.
                compose.tap("end_preview_button")
                compose.waitForTag("pay_button")
                compose.onNodeWithTag("sign_out_button").assertDoesNotExist()
            }
        } finally {
            // The flag is restored even if the test fails, because other tests rely on sign-out
            // being allowed.
            StubServers.sql("UPDATE AppConfig SET IsAllowSignOut = 1")
        }
    }
}
