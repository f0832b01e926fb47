/*
 * Runs SQL against a Cloudflare D1 database over HTTPS and turns the JSON replies into app models.
 * It can reach the database either through the Cloudflare REST query endpoint or through a
 * configured worker URL. Every public operation goes through executeQuery, which reads the current
 * config on each call, posts one statement with positional parameters, retries once on network
 * errors or empty 502–504 replies, and reports failures as a D1QueryResult. The fetch methods
 * repair a missing or empty table as they go: they run the matching CREATE TABLE IF NOT EXISTS
 * constant, seed default rows and query again. They then read columns under several spellings with
 * fixed fallbacks. initializeDatabaseTable runs the full schema setup once per session unless
 * forced, and the sign-in methods look up or create rows in users.
 */
package com.example.cloudflare

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The config is fetched through this function on every query rather than stored, so changed
 * credentials or a new worker URL take effect on the next call without building a new client.
 */
class CloudflareD1Client(
    internal val configProvider: () -> CloudflareConfig
) {
    @Volatile
    private var isSchemaVerifiedInSession = false

    /**
     * Installed as the OkHttp resolver, so every request this client sends resolves host names
     * through it.
     */
    private val resilientCloudflareDns: Dns = CloudflareD1ClientResilientDns()

    /**
     * One client is shared by all queries so connections are pooled. The timeouts bound a single
     * attempt, and executeQuery adds its own loop of up to two attempts on top of OkHttp's
     * connection-failure retry.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(resilientCloudflareDns)
        .retryOnConnectionFailure(true)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Media type of every request body built in executeQuery.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the value of the first key that is present and non-null, tried in order, so one call
     * accepts several column spellings. For example, lookup("rowid", "ROWID") on a row holding
     * only ROWID = 3 returns 3. A SQL NULL arrives from org.json as JSONObject.NULL, which is not
     * Kotlin null, so it is returned here and lands in the callers' else branches.
     */
    private fun Map<String, Any?>.lookup(vararg keys: String): Any? {
        for (key in keys) {
            this[key]?.let { return it }
        }
        return null
    }

    /**
     * Creates every table in a fixed order. Plans, AppConfig, LegalCompliance and AppVersion are
     * each seeded only if their own create statement succeeded. Only the users statement's result
     * is returned, and only it decides whether the session flag is set; failures of the other
     * statements are not reported. With force = true the whole sequence runs again even after a
     * successful run.
     */
    suspend fun initializeDatabaseTable(force: Boolean = false): D1QueryResult {
        // Once the schema has been verified in this session, only a lightweight ping is sent
        if (isSchemaVerifiedInSession && !force) {
            // The result's success still reflects whether the configured endpoint and credentials
            // accept a query.
            return executeQuery("SELECT 1 AS ok;", emptyList())
        }
        
        val result = executeQuery(INIT_USERS_TABLE_SQL, emptyList())
        // The result is ignored here; saveSubscription and checkSubscriptionStatus also create
        // this table themselves when needed.
        executeQuery(INIT_SUBSCRIPTIONS_TABLE_SQL, emptyList())
        val plansInit = executeQuery(INIT_PLANS_TABLE_SQL, emptyList())
        if (plansInit.success) {
            // Seeding checks for existing rows first, so repeating the setup does not add
            // duplicate defaults.
            ensureDefaultPlanSeeded()
        }
        val appConfigInit = executeQuery(INIT_APP_CONFIG_TABLE_SQL, emptyList())
        if (appConfigInit.success) {
            ensureDefaultAppConfigSeeded()
        }
        val legalInit = executeQuery(INIT_LEGAL_COMPLIANCE_TABLE_SQL, emptyList())
        if (legalInit.success) {
            ensureDefaultLegalComplianceSeeded()
        }
        val appVersionInit = executeQuery(INIT_APP_VERSION_TABLE_SQL, emptyList())
        if (appVersionInit.success) {
            ensureDefaultAppVersionSeeded()
        }
        if (result.success) {
            isSchemaVerifiedInSession = true
        }
        return result
    }

    /**
     * Inserts one active "1.0" row only when the probe succeeds and returns no rows. If the probe
     * fails, for example because the table is missing, nothing is inserted, which is why callers
     * create the table first.
     */
    private suspend fun ensureDefaultAppVersionSeeded() {
        val existing = executeQuery("SELECT rowid, VersionName, IsActive FROM AppVersion LIMIT 1;", emptyList())
        if (existing.success && existing.rows.isEmpty()) {
            executeQuery(
                "INSERT INTO AppVersion (VersionName, IsActive) VALUES (?, 1);",
                listOf("1.0")
            )
        }
    }

    /**
     * Returns the newest active version, meaning the highest rowid with IsActive = 1. A missing
     * table is created, seeded and queried again. If the table exists but no row is active, an
     * empty table is seeded and queried again; otherwise the newest row of any state is used.
     * Returns null on a failed query, an empty result or an exception.
     */
    suspend fun fetchActiveAppVersion(): AppVersionInfo? = withContext(Dispatchers.IO) {
        val activeOnlySql = """
            SELECT rowid, VersionName, IsActive
            FROM AppVersion
            WHERE IsActive = 1
            ORDER BY rowid DESC
            LIMIT 1;
        """.trimIndent()
        return@withContext try {
            var result = executeQuery(activeOnlySql, emptyList())
            // The repair depends on the server's error text containing "no such table". Any other
            // failure skips the repair and ends in null.
            if (!result.success && result.errorMessage?.contains("no such table", ignoreCase = true) == true) {
                executeQuery(INIT_APP_VERSION_TABLE_SQL, emptyList())
                ensureDefaultAppVersionSeeded()
                // Re-runs the active-only query so the freshly seeded row is what gets parsed.
                result = executeQuery(activeOnlySql, emptyList())
            }
            if (result.success && result.rows.isEmpty()) {
                val anyRow = executeQuery("SELECT rowid, VersionName, IsActive FROM AppVersion ORDER BY rowid DESC LIMIT 1;", emptyList())
                if (anyRow.success && anyRow.rows.isEmpty()) {
                    ensureDefaultAppVersionSeeded()
                    result = executeQuery(activeOnlySql, emptyList())
                } else if (anyRow.success) {
                    result = anyRow
                }
            }
            if (!result.success || result.rows.isEmpty()) return@withContext null

            val row = result.rows.first()
            // rowid is selected explicitly because AppVersion has no id column. A value that
            // cannot be parsed becomes 1: "12" gives 12 and "x" gives 1.
            val rowId = when (val raw = row.lookup("rowid", "ROWID", "id", "Id")) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull() ?: 1L
                else -> 1L
            }
            // A blank or missing name becomes "1.0", and a numeric value uses its toString form.
            val versionName = when (val raw = row.lookup("VersionName", "version_name", "versionname", "versionName")) {
                is String -> raw.trim().ifBlank { "1.0" }
                is Number -> raw.toString()
                else -> "1.0"
            }
            // A Boolean maps to 1 or 0. A missing or unparsable value gives 1, so a row without
            // the column counts as active.
            val isActive = when (val raw = row.lookup("IsActive", "is_active", "isactive", "isActive")) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull() ?: 1
                is Boolean -> if (raw) 1 else 0
                else -> 1
            }
            AppVersionInfo(
                rowId = rowId,
                versionName = versionName,
                isActive = isActive
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch active AppVersion from Cloudflare D1", e)
            null
        }
    }

    /**
     * Seeds every entry of DEFAULT_POLICIES, but only when the table is empty. INSERT OR IGNORE
     * skips any policy whose PolicyKey already exists under the UNIQUE constraint, so a partial
     * earlier seed does not make the rest fail. Each policy is its own request, and a failed
     * insert leaves the others in place.
     */
    private suspend fun ensureDefaultLegalComplianceSeeded() {
        val existing = executeQuery("SELECT id FROM LegalCompliance LIMIT 1;", emptyList())
        if (existing.success && existing.rows.isEmpty()) {
            LegalPolicyItem.DEFAULT_POLICIES.forEach { policy ->
                executeQuery(
                    """
                    INSERT OR IGNORE INTO LegalCompliance (PolicyKey, Title, Subtitle, Content, DisplayOrder, IsActive)
                    VALUES (?, ?, ?, ?, ?, 1);
                    """.trimIndent(),
                    listOf(
                        policy.policyKey,
                        policy.title,
                        policy.subtitle,
                        policy.content,
                        policy.displayOrder
                    )
                )
            }
        }
    }

    /**
     * Returns all active policies ordered by DisplayOrder, then id, using the same create-and-seed
     * repair as fetchActiveAppVersion. If rows exist but none are active, it returns null rather
     * than falling back to inactive rows.
     */
    suspend fun fetchLegalCompliancePolicies(): List<LegalPolicyItem>? = withContext(Dispatchers.IO) {
        val activePoliciesSql = """
            SELECT * FROM LegalCompliance
            WHERE IsActive = 1
            ORDER BY DisplayOrder ASC, id ASC;
        """.trimIndent()
        return@withContext try {
            var result = executeQuery(activePoliciesSql, emptyList())
            if (!result.success && result.errorMessage?.contains("no such table", ignoreCase = true) == true) {
                executeQuery(INIT_LEGAL_COMPLIANCE_TABLE_SQL, emptyList())
                ensureDefaultLegalComplianceSeeded()
                result = executeQuery(activePoliciesSql, emptyList())
            }
            if (result.success && result.rows.isEmpty()) {
                // A non-empty table with no active rows is left untouched, so the result stays
                // empty and the method returns null.
                val anyRow = executeQuery("SELECT id FROM LegalCompliance LIMIT 1;", emptyList())
                if (anyRow.success && anyRow.rows.isEmpty()) {
                    ensureDefaultLegalComplianceSeeded()
                    result = executeQuery(activePoliciesSql, emptyList())
                }
            }
            if (!result.success || result.rows.isEmpty()) return@withContext null

            // Missing fields fall back to positional values. For the third row (index 2), id and
            // displayOrder become 3 and policyKey becomes "POLICY_3". Title falls back to
            // policyKey, and subtitle and content fall back to empty strings.
            result.rows.mapIndexed { index, row ->
                val id = when (val raw = row.lookup("id", "Id", "ID")) {
                    is Number -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: (index + 1L)
                    else -> (index + 1L)
                }
                val policyKey = (row.lookup("PolicyKey", "policy_key", "policykey", "policyKey") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() } ?: "POLICY_${index + 1}"
                val title = (row.lookup("Title", "title") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() } ?: policyKey
                // Description is also accepted as a source for the subtitle, and Body for the
                // content.
                val subtitle = (row.lookup("Subtitle", "subtitle", "Description", "description") as? String)
                    ?.trim()
                    .orEmpty()
                val content = (row.lookup("Content", "content", "Body", "body") as? String)
                    ?.trim()
                    .orEmpty()
                val displayOrder = when (val raw = row.lookup("DisplayOrder", "display_order", "displayorder", "displayOrder")) {
                    is Number -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: (index + 1)
                    else -> (index + 1)
                }
                // Any non-zero integer counts as active. Because the query filters on IsActive =
                // 1, rows that reach here normally map to true.
                val isActive = when (val raw = row.lookup("IsActive", "is_active", "isactive", "isActive")) {
                    is Number -> raw.toInt() != 0
                    is String -> (raw.trim().toIntOrNull() ?: 1) != 0
                    is Boolean -> raw
                    else -> true
                }
                LegalPolicyItem(
                    id = id,
                    policyKey = policyKey,
                    title = title,
                    subtitle = subtitle,
                    content = content,
                    displayOrder = displayOrder,
                    isActive = isActive
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch LegalCompliance policies from Cloudflare D1", e)
            null
        }
    }

    /**
     * Seeds a single row from the defaults of a newly built AppConfig, only when the probe
     * succeeds and finds no rows. Each AppConfig() call creates its own instance.
     */
    private suspend fun ensureDefaultAppConfigSeeded() {
        val existing = executeQuery("SELECT * FROM AppConfig LIMIT 1;", emptyList())
        if (existing.success && existing.rows.isEmpty()) {
            executeQuery(
                "INSERT INTO AppConfig (SupportEmail, IsAllowSignOut, PlanBoxHideSecond) VALUES (?, ?, ?);",
                listOf(
                    AppConfig().supportEmail,
                    AppConfig().isAllowSignOut,
                    AppConfig().planBoxHideSecond
                )
            )
        }
    }

    /**
     * Unlike the other fetchers, any failure or empty result triggers create, seed and one more
     * query, not only a missing-table error. The first row returned is the one used.
     */
    suspend fun fetchAppConfig(): AppConfig? = withContext(Dispatchers.IO) {
        return@withContext try {
            val sql = "SELECT * FROM AppConfig LIMIT 1;"
            var result = executeQuery(sql, emptyList())
            // On a reachable database with an existing row this block is skipped, so no extra
            // statements are sent.
            if (!result.success || result.rows.isEmpty()) {
                executeQuery(INIT_APP_CONFIG_TABLE_SQL, emptyList())
                ensureDefaultAppConfigSeeded()
                result = executeQuery(sql, emptyList())
            }
            if (!result.success || result.rows.isEmpty()) return@withContext null

            val row = result.rows.first()
            // A blank, missing or non-string support email falls back to a fixed default.
            val supportEmail = (row.lookup("SupportEmail", "supportemail", "support_email") as? String)
                ?.trim()
                ?.takeIf { it.isNotBlank() } ?: "support@app.example"
            // Parsed to an int here, then collapsed when the AppConfig is built so that only
            // exactly 1 gives 1. For example, 2 or "2" becomes 0, while "yes" fails to parse,
            // defaults to 1 and stays 1.
            val isAllowSignOut = when (val raw = row.lookup("IsAllowSignOut", "isallowsignout", "is_allow_sign_out")) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull() ?: 1
                is Boolean -> if (raw) 1 else 0
                else -> 1
            }
            // Empty when the column is absent or does not hold a string.
            val googleWebClientId = (row.lookup("GoogleWebClientId", "googlewebclientid", "google_web_client_id") as? String)
                ?.trim()
                .orEmpty()
            val planBoxHideSecond = when (
                val raw = row.lookup("PlanBoxHideSecond", "planboxhidesecond", "plan_box_hide_second", "PlanBoxHideSeconds", "planboxhideseconds")
            ) {
                is Number -> raw.toInt().takeIf { it > 0 } ?: 6
                is String -> raw.trim().toDoubleOrNull()?.toInt()?.takeIf { it > 0 } ?: 6
                else -> 6
            }
            AppConfig(
                supportEmail = supportEmail,
                isAllowSignOut = if (isAllowSignOut == 1) 1 else 0,
                googleWebClientId = googleWebClientId,
                planBoxHideSecond = planBoxHideSecond
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch AppConfig from Cloudflare D1", e)
            null
        }
    }

    /**
     * Seeds one plan from the defaults of a newly built PlanDetails, with the features joined by
     * "|" into the TEXT column. fetchPlanDetails later passes that column to
     * PlanDetails.parseFeatures. Because plan_name is UNIQUE, INSERT OR IGNORE leaves any existing
     * row with the same name unchanged.
     */
    private suspend fun ensureDefaultPlanSeeded() {
        val existing = executeQuery("SELECT id FROM plans LIMIT 1;", emptyList())
        if (existing.success && existing.rows.isEmpty()) {
            executeQuery(
                """
                INSERT OR IGNORE INTO plans (plan_name, amount_inr, duration_months, description, features, is_active)
                VALUES (?, ?, ?, ?, ?, 1);
                """.trimIndent(),
                listOf(
                    PlanDetails().planName,
                    PlanDetails().amountInr,
                    PlanDetails().durationMonths,
                    PlanDetails().description,
                    PlanDetails().features.joinToString("|")
                )
            )
        }
    }

    /**
     * Returns the active plan with the lowest id. If no plan is active, it returns the lowest-id
     * plan of any state, seeding first when the table is empty. The returned object has isActive =
     * true even when it came from an inactive row.
     */
    suspend fun fetchPlanDetails(): PlanDetails? = withContext(Dispatchers.IO) {
        val preferredSql = """
            SELECT * FROM plans
            WHERE is_active = 1
            ORDER BY id ASC
            LIMIT 1;
        """.trimIndent()
        return@withContext try {
            var result = executeQuery(preferredSql, emptyList())
            if (!result.success && result.errorMessage?.contains("no such table", ignoreCase = true) == true) {
                executeQuery(INIT_PLANS_TABLE_SQL, emptyList())
                ensureDefaultPlanSeeded()
                result = executeQuery(preferredSql, emptyList())
            }
            if (result.success && result.rows.isEmpty()) {
                // This query has no is_active filter, so an inactive plan can be returned.
                val anyPlanResult = executeQuery("SELECT * FROM plans ORDER BY id ASC LIMIT 1;", emptyList())
                if (anyPlanResult.success && anyPlanResult.rows.isEmpty()) {
                    ensureDefaultPlanSeeded()
                    result = executeQuery("SELECT * FROM plans ORDER BY id ASC LIMIT 1;", emptyList())
                } else if (anyPlanResult.success) {
                    result = anyPlanResult
                }
            }
            if (!result.success || result.rows.isEmpty()) return@withContext null

            val row = result.rows.first()
            // Amount and duration are raised to at least 1: a stored 0 or -5 becomes 1, while an
            // unparsable string such as "abc" takes the fallback (149 or 6) before the floor
            // applies.
            PlanDetails(
                id = when (val raw = row.lookup("id", "Id", "ID")) {
                    is Number -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: 1L
                    else -> 1L
                },
                planName = (row.lookup("plan_name", "PlanName", "planName") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() } ?: "Base plan",
                amountInr = when (val raw = row.lookup("amount_inr", "AmountInr", "amountInr", "amount")) {
                    is Number -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: 149
                    else -> 149
                }.coerceAtLeast(1),
                durationMonths = when (val raw = row.lookup("duration_months", "DurationMonths", "durationMonths")) {
                    is Number -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: 6
                    else -> 6
                }.coerceAtLeast(1),
                description = (row.lookup("description", "Description") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() } ?: "Active subscription required to access low-latency USB acceleration, DNS benchmarks, and network diagnostic tools.",
                features = PlanDetails.parseFeatures((row.lookup("features", "Features") as? String).orEmpty()),
                isActive = true
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch plan details from Cloudflare D1", e)
            null
        }
    }

    /**
     * Runs the subscriptions create statement first so the first save works on a fresh database.
     * That statement's result is ignored, and the INSERT result is returned unchanged. Values are
     * bound in the order of the column list, id comes from AUTOINCREMENT, and duration_months
     * takes its default of 6.
     */
    suspend fun saveSubscription(subscription: UserSubscription): D1QueryResult = withContext(Dispatchers.IO) {
        executeQuery(INIT_SUBSCRIPTIONS_TABLE_SQL, emptyList())
        executeQuery(
            """
            INSERT INTO subscriptions (username, plan_name, payment_id, amount_inr, started_at, expires_at, status)
            VALUES (?, ?, ?, ?, ?, ?, ?);
            """.trimIndent(),
            listOf(
                subscription.username,
                subscription.planName,
                subscription.paymentId,
                subscription.amountInr,
                subscription.startedAt,
                subscription.expiresAt,
                subscription.status
            )
        )
    }

    /**
     * Reads the newest subscription (highest id) for the username, matched without regard to case,
     * and classifies it. A failed query gives Error, no row gives NoSubscription, a status other
     * than "active" or a passed expiry gives Expired, and anything else gives Active. Only the
     * latest row is considered, so an older active row behind a newer expired one has no effect.
     */
    suspend fun checkSubscriptionStatus(username: String): SubscriptionStatusResult = withContext(Dispatchers.IO) {
        val sql = """
            SELECT id, username, plan_name, payment_id, amount_inr, started_at, expires_at, status
            FROM subscriptions
            WHERE LOWER(username) = LOWER(?)
            ORDER BY id DESC LIMIT 1;
        """.trimIndent()
        
        return@withContext try {
            // The username is trimmed here, while case is handled by LOWER in SQL, so " Alice "
            // matches a stored "alice".
            var result = executeQuery(sql, listOf(username.trim()))
            
            // Auto-create the table if missing, and don't treat a lack of rows as a hard error
            if (!result.success && result.errorMessage?.contains("no such table", ignoreCase = true) == true) {
                executeQuery(INIT_SUBSCRIPTIONS_TABLE_SQL, emptyList())
                result = executeQuery(sql, listOf(username.trim()))
            }
            
            // Reached after the missing-table retry, so an error here is any other server or
            // network failure.
            if (!result.success) {
                return@withContext SubscriptionStatusResult.Error(result.errorMessage)
            }
            
            if (result.rows.isNotEmpty()) {
                val row = result.rows.first()
                
                // Safely extract fields with robust null-safe parsing
                val id = when (val idValue = row["id"]) {
                    is Number -> idValue.toLong()
                    is String -> idValue.toLongOrNull() ?: 0L
                    else -> 0L
                }
                
                // A missing status is treated as "active". A missing expires_at is passed on as an
                // empty string, and isSubscriptionExpired decides the outcome.
                val status = (row["status"] as? String ?: "active").trim()
                val expiresAt = (row["expires_at"] as? String ?: "").trim()
                
                // Expiry is checked in the app on every call, so a row the database still marks
                // active is reported as Expired once its time has passed.
                val isExpired = UserSubscription.isSubscriptionExpired(expiresAt)
                val isActive = status.equals("active", ignoreCase = true)
                
                if (isExpired || !isActive) {
                    // Try to persist the expired status in the database if active but past expiration
                    if (isExpired && isActive && id > 0L) {
                        executeQuery(
                            "UPDATE subscriptions SET status = 'expired' WHERE id = ?;",
                            listOf(id)
                        )
                    }
                    return@withContext SubscriptionStatusResult.Expired
                }
                
                // Active and valid subscription! Assemble details
                val dbUsername = row["username"] as? String ?: username
                val planName = row["plan_name"] as? String ?: "Base plan"
                val paymentId = row["payment_id"] as? String ?: ""
                val amountInr = when (val raw = row["amount_inr"]) {
                    is Number -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: 149
                    else -> 149
                }
                val startedAt = row["started_at"] as? String ?: ""
                
                val activeSub = UserSubscription(
                    id = id,
                    username = dbUsername,
                    planName = planName,
                    paymentId = paymentId,
                    status = "active",
                    amountInr = amountInr,
                    startedAt = startedAt,
                    expiresAt = expiresAt,
                    isActive = true
                )
                return@withContext SubscriptionStatusResult.Active(activeSub)
            }
            
            // A successful query with no rows is a normal outcome, not an error.
            return@withContext SubscriptionStatusResult.NoSubscription
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check remote subscription status", e)
            return@withContext SubscriptionStatusResult.Error(e.localizedMessage)
        }
    }

    /**
     * Collapses the status so that Expired, NoSubscription and Error all become null.
     */
    suspend fun getActiveSubscription(username: String): UserSubscription? {
        val statusResult = checkSubscriptionStatus(username)
        return (statusResult as? SubscriptionStatusResult.Active)?.subscription
    }

    /**
     * Registration is done by RegisterUserBlock, which receives this client and is invoked with
     * the IO coroutine scope.
     */
    suspend fun registerUser(username: String, password: String): AuthResult<UserAccount> = withContext(Dispatchers.IO) {
        return@withContext RegisterUserBlock(username, password, this@CloudflareD1Client)(this)
    }

    suspend fun loginUser(username: String, password: String): AuthResult<UserAccount> = withContext(Dispatchers.IO) {
        return@withContext loginUserWork(username, password)
    }

    suspend fun loginOrRegisterGoogleUser(emailId: String, googleIdToken: String? = null): AuthResult<UserAccount> = withContext(Dispatchers.IO) {
        return@withContext loginOrRegisterGoogleUserWork(emailId, googleIdToken)
    }

    /**
     * Signs in an existing user by email, or registers a new one.
     */
    private suspend fun loginOrRegisterGoogleUserWork(
        emailId: String,
        googleIdToken: String?
    ): AuthResult<UserAccount> {
        // The email is trimmed and lowercased with Locale.US so stored values and comparisons do
        // not depend on the device locale; for example " Ab " becomes "ab".
        val email = emailId.trim().lowercase(Locale.US)
        if (email.isBlank()) {
            return AuthResult.Error("Google Sign-In did not return a valid email ID.")
        }

        // Checked here as well as in executeQuery so the caller gets a sign-in message rather than
        // the generic query error.
        val config = configProvider()
        if (!config.isConfigured()) {
            return AuthResult.Error("Cloudflare D1 credentials missing. Please configure Account ID, Database ID, and API Token.")
        }

        return try {
            // Look up the user by email.
            var lookup = executeQuery(
                sql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                params = listOf(email)
            )

            // If users table is missing, create only the users table and retry.
            if (!lookup.success && lookup.errorMessage?.contains("no such table", ignoreCase = true) == true) {
                // Runs the same DDL as INIT_USERS_TABLE_SQL, written inline, and leaves the other
                // tables alone.
                executeQuery(
                    sql = "\n      CREATE TABLE IF NOT EXISTS users (\n        id INTEGER PRIMARY KEY AUTOINCREMENT,\n        username TEXT UNIQUE NOT NULL,\n        password_hash TEXT NOT NULL,\n        salt TEXT NOT NULL,\n        created_at TEXT DEFAULT CURRENT_TIMESTAMP,\n        IsActive INTEGER DEFAULT 1,\n        currentVersion TEXT DEFAULT '1.0'\n      );\n    ",
                    params = emptyList()
                )
                lookup = executeQuery(
                    sql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                    params = listOf(email)
                )
            }

            // If table already exists but has old schema (without IsActive), migrate columns.
            if (!lookup.success) {
                // Migration runs only when the error text names one of the two newer columns. ADD
                // COLUMN fails in SQLite when the column already exists, and both results are
                // ignored, so running both statements is harmless when only one column is missing.
                val err = lookup.errorMessage ?: ""
                if (err.contains("IsActive", ignoreCase = true) || err.contains("currentVersion", ignoreCase = true)) {
                    executeQuery("ALTER TABLE users ADD COLUMN IsActive INTEGER DEFAULT 1;", emptyList())
                    executeQuery("ALTER TABLE users ADD COLUMN currentVersion TEXT DEFAULT '1.0';", emptyList())

                    lookup = executeQuery(
                        sql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                        params = listOf(email)
                    )
                    if (!lookup.success) {
                        // Last fallback in case migration still has columns unavailable for some reason.
                        lookup = executeQuery(
                            sql = "SELECT id, username, password_hash, salt, created_at FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                            params = listOf(email)
                        )
                    }
                }
            }

            // An existing row signs the user in. Only an explicit IsActive of 0 blocks it, because
            // a missing or unparsable value counts as 1.
            if (lookup.success && lookup.rows.isNotEmpty()) {
                val row = lookup.rows.first()
                // The username is taken from the row when present, so the account reflects the
                // stored spelling.
                val storedUsername = ((row["username"] as? String) ?: email).trim()
                val storedHash = row["password_hash"] as? String ?: ""
                val storedSalt = row["salt"] as? String ?: ""
                // Only a numeric id is used; a string id falls back to 1.
                val id = (row["id"] as? Number)?.toLong() ?: 1L
                val date = row["created_at"] as? String ?: ""
                val isActive = when (val value = row["IsActive"] ?: row["isactive"] ?: row["is_active"]) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: 1
                    else -> 1
                }
                // An empty string is kept when the column is missing, for example after the
                // fallback query without the newer columns.
                val currentVersion = when (val value = row["currentVersion"] ?: row["currentversion"] ?: row["current_version"]) {
                    is String -> value.trim()
                    is Number -> value.toString().trim()
                    else -> ""
                }

                if (isActive == 0) {
                    return AuthResult.Error("Your account is inactive. Please contact support.")
                }
                return AuthResult.Success(
                    UserAccount(
                        id = id,
                        username = storedUsername,
                        passwordHash = storedHash,
                        salt = storedSalt,
                        createdAt = date,
                        isActive = isActive,
                        currentVersion = currentVersion
                    ),
                    message = "Signed in with Google as $storedUsername!"
                )
            }

            // A new user gets a fresh salt and a hash computed by CryptoUtils from the Google ID
            // token, with the email and salt as further inputs. When no token is given, a fixed
            // prefix plus the email is hashed instead.
            val salt = CryptoUtils.generateSalt()
            val normalizedToken = googleIdToken?.takeIf { it.isNotBlank() } ?: "GOOGLE_AUTH_$email"
            val hash = CryptoUtils.hashPassword(normalizedToken, email, salt)
            // The timestamp is formatted in the device's default time zone, because
            // SimpleDateFormat is given no zone.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

            var insert = executeQuery(
                sql = "INSERT INTO users (username, password_hash, salt, created_at, IsActive, currentVersion) VALUES (?, ?, ?, ?, ?, ?);",
                params = listOf(email, hash, salt, timestamp, 1, "1.0")
            )
            // The ALTER results are ignored, and the retry leaves currentVersion to its column
            // default. A UNIQUE clash on username makes both inserts fail and ends in the error
            // below.
            if (!insert.success) {
                // If the insert fails, add the newer columns and retry once without currentVersion.
                executeQuery("ALTER TABLE users ADD COLUMN IsActive INTEGER DEFAULT 1;", emptyList())
                executeQuery("ALTER TABLE users ADD COLUMN currentVersion TEXT DEFAULT '1.0';", emptyList())
                insert = executeQuery(
                    sql = "INSERT INTO users (username, password_hash, salt, created_at, IsActive) VALUES (?, ?, ?, ?, ?);",
                    params = listOf(email, hash, salt, timestamp, 1)
                )
            }

            // The server's message is passed through when one exists.
            if (!insert.success) {
                return AuthResult.Error(insert.errorMessage ?: "Failed to save Google user in users table.")
            }

            // Ensure IsActive and currentVersion are populated for the new user.
            executeQuery(
                sql = "UPDATE users SET IsActive = 1, currentVersion = COALESCE(NULLIF(TRIM(currentVersion), ''), ?) WHERE LOWER(username) = LOWER(?);",
                params = listOf("1.0", email)
            )

            // The preceding UPDATE keeps a non-blank currentVersion and fills a null or blank one
            // with "1.0". This read then fetches the database-assigned id and created_at. It does
            // not check success, because a failed read has no rows and takes the fallback branch.
            val inserted = executeQuery(
                sql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                params = listOf(email)
            )
            // If no row comes back, the account is built from local values with id 1 and the local
            // timestamp.
            val account = if (inserted.rows.isNotEmpty()) {
                val row = inserted.rows.first()
                val isActive = when (val value = row["IsActive"] ?: row["isactive"] ?: row["is_active"]) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: 1
                    else -> 1
                }
                val currentVersion = when (val value = row["currentVersion"] ?: row["currentversion"] ?: row["current_version"]) {
                    is String -> value.trim()
                    is Number -> value.toString().trim()
                    else -> ""
                }.ifBlank { "1.0" }
                // The username and hash come from the local values used in the insert, not from
                // the row.
                UserAccount(
                    id = (row["id"] as? Number)?.toLong() ?: 1L,
                    username = email,
                    passwordHash = hash,
                    salt = salt,
                    createdAt = (row["created_at"] as? String) ?: timestamp,
                    isActive = isActive,
                    currentVersion = currentVersion
                )
            } else {
                UserAccount(id = 1L, username = email, passwordHash = hash, salt = salt, createdAt = timestamp, isActive = 1, currentVersion = "1.0")
            }

            AuthResult.Success(
                data = account,
                message = "Signed in with Google as $email!"
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so it is not turned into a sign-in error. Every other
            // exception becomes a network error message.
            if (e is CancellationException) throw e
            Log.e("CloudflareD1Client", "Google login/registration error", e)
            AuthResult.Error("Network error: ${e.localizedMessage ?: "Failed to connect to server"}")
        }
    }

    /**
     * Returns null both when the user does not exist and when the query fails. Fields are null
     * when missing or unparsable, rather than defaulted as in the other readers.
     */
    suspend fun getUserStatusSnapshot(username: String): UserStatusSnapshot? = withContext(Dispatchers.IO) {
        return@withContext try {
            val result = executeQuery(
                "SELECT IsActive, currentVersion FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                listOf(username.trim())
            )
            // A failed query and an unknown user both end in the null branch.
            if (result.success && result.rows.isNotEmpty()) {
                val row = result.rows.first()
                val isActiveInt = when (val raw = row.lookup("IsActive", "isactive", "is_active")) {
                    is Number -> raw.toInt()
                    is String -> raw.toIntOrNull()
                    else -> null
                }
                val currentVersion = when (val raw = row.lookup("currentVersion", "currentversion", "current_version")) {
                    is String -> raw.trim()
                    is Number -> raw.toString().trim()
                    else -> null
                }
                UserStatusSnapshot(
                    isActive = isActiveInt,
                    currentVersion = currentVersion
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check user status snapshot", e)
            null
        }
    }

    /**
     * Null for an unknown user, a failed query, or a missing or unparsable IsActive.
     */
    suspend fun getUserIsActiveStatus(username: String): Int? {
        return getUserStatusSnapshot(username)?.isActive
    }

    /**
     * Sends one statement and reports HTTP, network and parse failures as a D1QueryResult with
     * success = false instead of throwing. The caller's SQL and params are sent as given, apart
     * from trimming the SQL.
     */
    suspend fun executeQuery(sql: String, params: List<Any>): D1QueryResult = withContext(Dispatchers.IO) {
        val config = configProvider()
        if (!config.isConfigured()) {
            return@withContext D1QueryResult(
                success = false,
                errorMessage = "Cloudflare D1 credentials not configured."
            )
        }

        val startTime = System.currentTimeMillis()
        val useWorker = config.workerUrl.isNotBlank()
        val url = if (useWorker) {
            var w = config.workerUrl.trim()
            if (!w.startsWith("http://") && !w.startsWith("https://")) {
                w = "https://$w"
            }
            if (!w.endsWith("/query") && !w.endsWith("/api/query")) {
                if (w.endsWith("/")) w = w.removeSuffix("/")
            }
            w
        } else {
            "https://api.cloudflare.com/client/v4/accounts/${config.accountId.trim()}/d1/database/${config.databaseId.trim()}/query"
        }

        // The body is {"sql": ..., "params": [...]}, with params in the same order as the ?
        // placeholders.
        val bodyJson = JSONObject().apply {
            put("sql", sql.trim())
            val paramsArray = JSONArray()
            for (p in params) {
                paramsArray.put(p)
            }
            put("params", paramsArray)
        }

        val requestBuilder = Request.Builder()
            .url(url)
            .post(bodyJson.toString().toRequestBody(jsonMediaType))
            .header("Content-Type", "application/json")

        // The API token is only sent when calling the Cloudflare REST API directly
        if (!useWorker && config.apiToken.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiToken.trim()}")
        }

        val request = requestBuilder.build()
        // Kept so the final failure can report the last network error after both attempts.
        var lastIOError: IOException? = null

        // Two attempts at most. An IOException, or a 502–504 reply with an empty body, gets one
        // retry after 250 ms; every other outcome returns from the attempt that produced it.
        for (attempt in 1..2) {
            val attemptStart = System.currentTimeMillis()
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    val bodyStr = response.body?.string() ?: ""
                    // Duration covers only this attempt, not the earlier one.
                    val durationMs = (System.currentTimeMillis() - attemptStart).toDouble()

                    // A non-2xx reply that has a body is still parsed, because the Cloudflare v4
                    // error envelope carries its message in errors[0].message.
                    if (!response.isSuccessful && bodyStr.isBlank()) {
                        if (response.code in 502..504 && attempt < 2) {
                            delay(250)
                            continue
                        }
                        return@withContext D1QueryResult(
                            success = false,
                            durationMs = durationMs,
                            errorMessage = "HTTP ${response.code}: ${response.message}"
                        )
                    }

                    return@withContext try {
                        val json = JSONObject(bodyStr)
                        // When the field is absent, the HTTP status decides, so a worker that
                        // returns JSON without success is judged by its status code.
                        val success = json.optBoolean("success", response.isSuccessful)

                        if (!success) {
                            var errMsg = "Database query failed (HTTP ${response.code})"
                            val errorsArray = json.optJSONArray("errors")
                            if (errorsArray != null && errorsArray.length() > 0) {
                                errMsg = errorsArray.getJSONObject(0).optString("message", "Database query error")
                            }
                            D1QueryResult(success = false, durationMs = durationMs, errorMessage = errMsg)
                        } else {
                            var readCount = 0
                            var writeCount = 0
                            val rowsList = mutableListOf<Map<String, Any?>>()

                            // Only the first statement's result is read: rows from
                            // result[0].results and counts from result[0].meta. For example,
                            // {"success":true,"result":[{"results":[{"id":1}],"meta":{"rows_read":1}}]}
                            // gives one row {id=1}, readCount 1 and writeCount 0.
                            val resultArray = json.optJSONArray("result")
                            if (resultArray != null && resultArray.length() > 0) {
                                val firstResult = resultArray.getJSONObject(0)
                                val resultsJson = firstResult.optJSONArray("results")
                                if (resultsJson != null) {
                                    for (i in 0 until resultsJson.length()) {
                                        val rowJson = resultsJson.getJSONObject(i)
                                        val rowMap = mutableMapOf<String, Any?>()
                                        val keys = rowJson.keys()
                                        while (keys.hasNext()) {
                                            val key = keys.next()
                                            // Values keep the types org.json produced, so numbers
                                            // arrive as Number subclasses and SQL NULL as
                                            // JSONObject.NULL. That is why callers match on Number
                                            // and String.
                                            rowMap[key] = rowJson.get(key)
                                        }
                                        rowsList.add(rowMap)
                                    }
                                }
                                val metaObj = firstResult.optJSONObject("meta")
                                if (metaObj != null) {
                                    readCount = metaObj.optInt("rows_read", 0)
                                    writeCount = metaObj.optInt("rows_written", 0)
                                }
                            }

                            D1QueryResult(true, rowsList, readCount, writeCount, durationMs)
                        }
                    } catch (parseEx: Exception) {
                        Log.e(TAG, "Failed to parse database response: $bodyStr", parseEx)
                        D1QueryResult(
                            success = false,
                            durationMs = durationMs,
                            errorMessage = "Invalid response from server: ${parseEx.message}"
                        )
                    }
                }
            } catch (e: IOException) {
                lastIOError = e
                Log.w(TAG, "Cloudflare D1 request attempt $attempt failed (${e.message})", e)
                if (attempt < 2) delay(250)
            } catch (e: Exception) {
                // Exceptions other than IOException return at once without a retry, with the
                // duration measured from the first attempt's start.
                Log.e(TAG, "HTTP execution failed", e)
                return@withContext D1QueryResult(
                    success = false,
                    durationMs = (System.currentTimeMillis() - startTime).toDouble(),
                    errorMessage = e.localizedMessage ?: "Failed to connect to database"
                )
            }
        }

        // Reached only when the second attempt ends in an IOException, since every other path
        // returns inside the loop. The message is therefore that error's.
        return@withContext D1QueryResult(
            success = false,
            durationMs = (System.currentTimeMillis() - startTime).toDouble(),
            errorMessage = lastIOError?.localizedMessage ?: "Connection timed out. Please check your internet connection."
        )
    }

    companion object {
        private const val TAG = "CloudflareD1Client"

        /**
         * Every DDL constant uses IF NOT EXISTS, so running it again is harmless but never changes
         * an existing table. Newer users columns are added by the ALTER statements in the Google
         * sign-in flow.
         */
        const val INIT_USERS_TABLE_SQL = """
      CREATE TABLE IF NOT EXISTS users (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        username TEXT UNIQUE NOT NULL,
        password_hash TEXT NOT NULL,
        salt TEXT NOT NULL,
        created_at TEXT DEFAULT CURRENT_TIMESTAMP,
        IsActive INTEGER DEFAULT 1,
        currentVersion TEXT DEFAULT '1.0'
      );
    """

        /**
         * username is not unique, so a user's history builds up over time and readers take the row
         * with the highest id.
         */
        const val INIT_SUBSCRIPTIONS_TABLE_SQL = """
      CREATE TABLE IF NOT EXISTS subscriptions (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        username TEXT NOT NULL,
        plan_name TEXT NOT NULL,
        duration_months INTEGER DEFAULT 6,
        payment_id TEXT NOT NULL,
        amount_inr INTEGER NOT NULL,
        started_at TEXT NOT NULL,
        expires_at TEXT NOT NULL,
        status TEXT DEFAULT 'active'
      );
    """

        /**
         * The UNIQUE plan_name is what lets INSERT OR IGNORE in the seeding skip a duplicate
         * default plan.
         */
        const val INIT_PLANS_TABLE_SQL = """
      CREATE TABLE IF NOT EXISTS plans (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        plan_name TEXT UNIQUE NOT NULL,
        amount_inr INTEGER NOT NULL,
        duration_months INTEGER NOT NULL,
        description TEXT NOT NULL,
        features TEXT NOT NULL,
        is_active INTEGER DEFAULT 1,
        updated_at TEXT DEFAULT CURRENT_TIMESTAMP
      );
    """

        /**
         * AppConfig has no key column, and readers take whichever row LIMIT 1 returns first.
         */
        const val INIT_APP_CONFIG_TABLE_SQL = """
      CREATE TABLE IF NOT EXISTS AppConfig (
        SupportEmail TEXT DEFAULT 'support@app.example',
        IsAllowSignOut INTEGER DEFAULT 1,
        PlanBoxHideSecond INTEGER DEFAULT 6
      );
    """

        /**
         * The UNIQUE PolicyKey is what backs INSERT OR IGNORE when the default policies are
         * seeded.
         */
        const val INIT_LEGAL_COMPLIANCE_TABLE_SQL = """
      CREATE TABLE IF NOT EXISTS LegalCompliance (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        PolicyKey TEXT UNIQUE NOT NULL,
        Title TEXT NOT NULL,
        Subtitle TEXT NOT NULL,
        Content TEXT NOT NULL,
        DisplayOrder INTEGER DEFAULT 1,
        IsActive INTEGER DEFAULT 1,
        UpdatedAt TEXT DEFAULT CURRENT_TIMESTAMP
      );
    """

        /**
         * There is no id column, so readers select and order by SQLite's implicit rowid.
         */
        const val INIT_APP_VERSION_TABLE_SQL = """
      CREATE TABLE IF NOT EXISTS AppVersion (
        VersionName TEXT,
        IsActive INTEGER DEFAULT 1
      );
    """
    }
}
