package com.example

import android.accounts.AccountManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.cloudflare.AppConfig
import com.example.cloudflare.AuthResult
import com.example.cloudflare.CloudflareConfig
import com.example.cloudflare.CloudflareConfigManager
import com.example.cloudflare.CloudflareD1Client
import com.example.cloudflare.CryptoUtils
import com.example.stubs.StubServers
import com.example.viewmodel.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 11-16 start here: a user with an active subscription on the D1 stand-in signs in from
 * MainActivity's sign-in screen and lands on the accelerator dashboard. Then [tab] is opened.
 */
internal fun ComposeTestRule.openDashboard(tab: String = "tab_dashboard"): ActivityScenario<MainActivity> {
    StubServers.startAll()
    val name = "dash${System.nanoTime() % 100_000_000}"
    val config = CloudflareConfig(workerUrl = StubServers.d1BaseUrl)
    runBlocking {
        val client = CloudflareD1Client { config }
        client.initializeDatabaseTable()
        val registered = client.registerUser(name, "secret1")
        assertTrue(registered.toString(), registered is AuthResult.Success)
    }
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val now = System.currentTimeMillis()
    StubServers.sql(
        "INSERT INTO subscriptions (username, plan_name, payment_id, amount_inr, started_at, expires_at, status) VALUES (?, ?, ?, ?, ?, ?, 'active')",
        name, "Base plan", "pay_$name", 149, fmt.format(Date(now)), fmt.format(Date(now + 30L * 86_400_000))
    )
    CloudflareConfigManager(RuntimeEnvironment.getApplication()).saveConfig(config)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    onNodeWithTag("username_field").performScrollTo().performTextInput(name)
    onNodeWithTag("password_field").performScrollTo().performTextInput("secret1")
    onNodeWithTag("login_button").performScrollTo().performClick()
    waitUntil(20_000) { onAllNodesWithTag(tab).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tab).performClick()
    return scenario
}

/** The text of the node tagged [tag]. */
internal fun ComposeTestRule.textOf(tag: String): String =
    onNodeWithTag(tag).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()

/** A counter of the speed stand-in (SpeedStubServer.count): requests<path>, bytesDown, bytesUp. */
internal fun standInCount(name: String): Long = System.getProperty("stub.speed.$name")?.toLong() ?: 0L

/**
 * lifecycle's AndroidViewModelFactory keeps the JVM's first Application in a static, while Robolectric
 * makes a new one (with empty preferences) for each test: without this, view models read an earlier test's.
 */
class FreshViewModelFactory : ExternalResource() {
    private fun reset() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)

    override fun before() = reset()
    override fun after() = reset()
}

/** Points the app's worker URL at the D1 stand-in, whose tables the app's own client creates and seeds. */
internal fun pointAppAtStandIn() {
    StubServers.startAll()
    val config = CloudflareConfig(workerUrl = StubServers.d1BaseUrl)
    runBlocking { CloudflareD1Client { config }.initializeDatabaseTable() }
    CloudflareConfigManager(RuntimeEnvironment.getApplication()).saveConfig(config)
}

internal fun launchOnStandIn(): ActivityScenario<MainActivity> {
    pointAppAtStandIn()
    return ActivityScenario.launch(MainActivity::class.java)
}

internal fun unique(prefix: String) = prefix + System.nanoTime().toString(36)

internal fun insertUser(name: String, password: String, active: Int = 1, version: String = "1.0") {
    val salt = CryptoUtils.generateSalt()
    StubServers.sql(
        "INSERT INTO users (username, password_hash, salt, IsActive, currentVersion) VALUES (?, ?, ?, ?, ?)",
        name, CryptoUtils.hashPassword(password, name, salt), salt, active, version
    )
}

internal fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(10_000) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForText(tag: String, text: String) =
    waitUntil(10_000) { onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.tap(tag: String) {
    waitForTag(tag)
    onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick()
}

internal fun ComposeTestRule.type(tag: String, text: String) {
    onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
}

internal fun ComposeTestRule.signIn(user: String, password: String) {
    type("username_field", user)
    type("password_field", password)
    tap("login_button")
}

/** Waits until the app has fetched the server's AppConfig (it caches it) and it passes [check]. */
internal fun ComposeTestRule.waitForAppConfig(check: (AppConfig) -> Boolean) = waitUntil(10_000) {
    waitForIdle()
    check(CloudflareConfigManager(RuntimeEnvironment.getApplication()).getCachedAppConfig())
}

/** Waits for the subscription check a sign-in starts in the background: a user is slower than the network, a test is not. */
internal fun ComposeTestRule.waitForSubscriptionCheck(scenario: ActivityScenario<MainActivity>) = waitUntil(10_000) {
    var checking = true
    scenario.onActivity { checking = ViewModelProvider(it)[AuthViewModel::class.java].uiState.value.isCheckingSubscription }
    !checking
}

/** Waits for the account picker the app starts for a result and answers it as the user would; returns its intent. */
internal fun ComposeTestRule.answerAccountPicker(scenario: ActivityScenario<MainActivity>, resultCode: Int, account: String?): Intent {
    var picker: Intent? = null
    waitUntil(10_000) {
        scenario.onActivity { picker = shadowOf(it).nextStartedActivityForResult?.intent }
        picker != null
    }
    val data = account?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) }
    scenario.onActivity { shadowOf(it).receiveResult(picker, resultCode, data) }
    waitForIdle()
    return picker!!
}
