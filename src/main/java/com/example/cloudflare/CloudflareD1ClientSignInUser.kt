/*
 * Signs a user in against the users table through executeQuery, running on the IO dispatcher.
 * Input and configuration are checked first, then the row is fetched by trimmed username. If the
 * query fails on the IsActive or currentVersion columns, it adds them and retries, and after that
 * falls back to a narrower query. The stored hash and salt go to CryptoUtils.verifyPassword. Every
 * outcome becomes an AuthResult, except coroutine cancellation.
 */
package com.example.cloudflare

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sign in an existing user with username and password.
 */
internal suspend fun CloudflareD1Client.loginUserWork(username: String, password: String): AuthResult<UserAccount> = withContext(Dispatchers.IO) {
    // The trimmed username is used for the query, hash verification and the returned account, so
    // surrounding spaces reach none of them.
    val trimmed = username.trim()
    if (trimmed.isBlank()) {
        return@withContext AuthResult.Error("Please enter your username.")
    }
    // The password is only checked for blankness and is not trimmed, so any spaces in it are part
    // of what gets hashed.
    if (password.isBlank()) {
        return@withContext AuthResult.Error("Please enter your password.")
    }
    
    // The configuration is read on each login, so changed credentials apply to the next call.
    val config = configProvider()
    if (!config.isConfigured()) {
        return@withContext AuthResult.Error("Cloudflare D1 credentials missing. Please configure Account ID, Database ID, and API Token.")
    }

    try {
        var sql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE username = ? LIMIT 1;"
        val params = listOf<Any>(trimmed)
        var result = executeQuery(sql, params)

        // Handle missing columns falling back or appending
        if (!result.success) {
            val msg = result.errorMessage ?: ""
            // The match is case-insensitive on the error text. Any other error skips the repair
            // and is handled below.
            if (msg.contains("currentVersion", true) || msg.contains("IsActive", true)) {
                // Add missing column
                executeQuery("ALTER TABLE users ADD COLUMN IsActive INTEGER DEFAULT 1;", emptyList())
                executeQuery("ALTER TABLE users ADD COLUMN currentVersion TEXT DEFAULT '1.0';", emptyList())

                // Retry query with new columns
                result = executeQuery(sql, params)

                if (!result.success) {
                    // Last fallback query without the new columns
                    sql = "SELECT id, username, password_hash, salt, created_at FROM users WHERE username = ? LIMIT 1;"
                    result = executeQuery(sql, params)
                }
            }
        }

        if (result.success) {
            if (result.rows.isEmpty()) {
                AuthResult.Error("Account '$trimmed' not found. Please register first.")
            } else {
                val row = result.rows.first()
                val dbHash = row["password_hash"] as? String ?: ""
                val salt = row["salt"] as? String ?: ""
                // A missing or non-numeric id becomes 1.
                val id = (row["id"] as? Number)?.toLong() ?: 1L
                val createdAt = row["created_at"] as? String ?: ""
                // Several key spellings are tried. A missing or unparsable value counts as active:
                // "0" gives 0 (inactive), while "yes" gives 1.
                val isActiveVal = row["IsActive"] ?: row["isactive"] ?: row["is_active"]
                val isActive = when (isActiveVal) {
                    is Number -> isActiveVal.toInt()
                    is String -> isActiveVal.toIntOrNull() ?: 1
                    else -> 1
                }
                val currentVersionVal = row["currentVersion"] ?: row["currentversion"] ?: row["current_version"]
                // A numeric version such as 1.0 becomes the text "1.0".
                val currentVersion = when (currentVersionVal) {
                    is String -> currentVersionVal.trim()
                    is Number -> currentVersionVal.toString().trim()
                    else -> ""
                }

                // Custom verification using hash matching via CryptoUtils
                val isValid = CryptoUtils.verifyPassword(password, trimmed, dbHash, salt)

                if (isValid) {
                    // Activity is checked only after the password matches, so a wrong password on
                    // an inactive account reports "Incorrect password".
                    if (isActive == 0) {
                        return@withContext AuthResult.Error("Your account is inactive. Please contact support.")
                    }
                    val account = UserAccount(
                        id = id,
                        username = trimmed,
                        passwordHash = dbHash,
                        salt = salt,
                        createdAt = createdAt,
                        isActive = isActive,
                        currentVersion = currentVersion
                    )
                    AuthResult.Success(account, "Signed in successfully!")
                } else {
                    AuthResult.Error("Incorrect password. Please try again.")
                }
            }
        } else {
            val errMsg = result.errorMessage ?: ""
            // The table is created and the login is reported as not found, because a new table has
            // no users.
            if (errMsg.contains("no such table", true)) {
                initializeDatabaseTable()
                AuthResult.Error("Account not found. Please register first.")
            } else {
                AuthResult.Error(result.errorMessage ?: "Failed to verify credentials.")
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that cancelling the coroutine is not reported as a network
        // error.
        if (e is CancellationException) throw e
        Log.e("CloudflareD1Client", "Login error", e)
        AuthResult.Error("Network error: ${e.localizedMessage ?: "Failed to connect to server"}")
    }
}
