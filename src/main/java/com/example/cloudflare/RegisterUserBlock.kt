/*
 * Registers a new user in a Cloudflare D1 `users` table through the shared client. Input is
 * validated locally and the client's configuration is checked before any query runs. The SQL then
 * runs in this order: an availability check (creating the table and retrying if it is reported
 * missing), an insert with two column-reducing fallbacks, an update of the status fields, and a
 * read-back that builds the returned account. Every failure becomes an `AuthResult.Error`, except
 * coroutine cancellation, which is rethrown.
 */
package com.example.cloudflare

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// --- Authentication & User Registration ---

internal class RegisterUserBlock(
    private val username: String,
    private val password: String,
    private val client: CloudflareD1Client
) {
    /**
     * Each `return@run` leaves the `run` block, so the first failed check becomes the function's
     * result.
     */
    suspend operator fun invoke(scope: CoroutineScope): AuthResult<UserAccount> = scope.run {
        // Client-side validation checks
        val trimmedUsername = username.trim()
        // Length is measured after trimming, so " ab " becomes "ab", length 2, and is rejected.
        if (trimmedUsername.length < 3) {
            return@run AuthResult.Error("Username must be at least 3 characters long.")
        }
        // Only the space character is rejected here; leading and trailing whitespace was already
        // removed by the trim.
        if (trimmedUsername.contains(" ")) {
            return@run AuthResult.Error("Username cannot contain spaces.")
        }
        // The password is not trimmed, so spaces count toward the four characters.
        if (password.length < 4) {
            return@run AuthResult.Error("Password must be at least 4 characters long.")
        }

        // Validate connection checks
        val config = client.configProvider()
        // This check runs before any network call, so a missing configuration never reaches the
        // database.
        if (!config.isConfigured()) {
            return@run AuthResult.Error("Cloudflare D1 credentials missing. Please configure Account ID, Database ID, and API Token.")
        }

        try {
            // Verify if username already exists
            val checkSql = "SELECT username FROM users WHERE username = ? LIMIT 1;"
            // Declared `var` so the check can be repeated after the table is created.
            var checkResult = client.executeQuery(checkSql, listOf(trimmedUsername))

            // If table does not exist yet, create it automatically to prevent errors.
            if (!checkResult.success && checkResult.errorMessage?.contains("no such table", ignoreCase = true) == true) {
                val createSql = """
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
                // The result of the create statement is ignored; only the retried check below
                // decides whether to continue.
                client.executeQuery(createSql, emptyList())
                // Retry verification check
                checkResult = client.executeQuery(checkSql, listOf(trimmedUsername))
            }

            // This covers a failed first check as well as a failed retry after table creation.
            if (!checkResult.success) {
                return@run AuthResult.Error(checkResult.errorMessage ?: "Failed to verify username availability.")
            }
            if (checkResult.rows.isNotEmpty()) {
                return@run AuthResult.Error("Username '$trimmedUsername' is already taken. Please choose another.")
            }

            // Generate user security details (Salt & Password Hash)
            val salt = CryptoUtils.generateSalt()
            // The hash depends on the password, the trimmed username and the new salt, and the
            // same values are stored in the row.
            val securePasswordHash = CryptoUtils.hashPassword(password, trimmedUsername, salt)
            // `Locale.US` keeps the digits ASCII; the time comes from the device's default time
            // zone.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val defaultVersion = "1.0"

            // Insert user entry
            val insertSql = "INSERT INTO users (username, password_hash, salt, created_at, IsActive, currentVersion) VALUES (?, ?, ?, ?, ?, ?);"
            var insertResult = client.executeQuery(insertSql, listOf(trimmedUsername, securePasswordHash, salt, timestamp, 1, defaultVersion))

            // Fallback if the table has missing columns
            if (!insertResult.success) {
                val alterSqlActive = "ALTER TABLE users ADD COLUMN IsActive INTEGER DEFAULT 1;"
                val alterSqlVersion = "ALTER TABLE users ADD COLUMN currentVersion TEXT DEFAULT '1.0';"
                // The results of both ALTER statements are ignored, so an error such as an already
                // existing column does not stop the retry.
                client.executeQuery(alterSqlActive, emptyList())
                client.executeQuery(alterSqlVersion, emptyList())
                insertResult = client.executeQuery("INSERT INTO users (username, password_hash, salt, created_at, IsActive) VALUES (?, ?, ?, ?, ?);", listOf(trimmedUsername, securePasswordHash, salt, timestamp, 1))

                if (!insertResult.success) {
                    // The last attempt also leaves out `IsActive` and relies on the column
                    // defaults for the remaining fields.
                    insertResult = client.executeQuery("INSERT INTO users (username, password_hash, salt, created_at) VALUES (?, ?, ?, ?);",
                        listOf(trimmedUsername, securePasswordHash, salt, timestamp)
                    )
                }
            }

            if (!insertResult.success) {
                return@run AuthResult.Error(insertResult.errorMessage ?: "Failed to create user account. Please try again.")
            }

            // Ensure isActive is made 1 and currentVersion is filled in when missing or blank
            client.executeQuery(
                "UPDATE users SET IsActive = 1, currentVersion = COALESCE(NULLIF(TRIM(currentVersion), ''), ?) WHERE username = ?;",
                listOf(defaultVersion, trimmedUsername)
            )

            // Retrieve the generated user ID and parameters from the database
            val newUserSql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE username = ? LIMIT 1;"
            // The UPDATE's result above is ignored; this read-back fetches the stored id and the
            // stored status fields.
            val newUserResult = client.executeQuery(newUserSql, listOf(trimmedUsername))
            val finalAccount = if (newUserResult.rows.isNotEmpty()) {
                val row = newUserResult.rows.first()
                // The column key is looked up in three spellings, and the first non-null value
                // wins.
                val activeVal = row["IsActive"] ?: row["isactive"] ?: row["is_active"]
                val versionVal = row["currentVersion"] ?: row["currentversion"] ?: row["current_version"]

                // The id falls back to 1 if it is not numeric. The hash and salt come from local
                // values, not from the row. For isActive, a String "0" gives 0, while "yes" or a
                // missing value gives 1.
                UserAccount(
                    id = (row["id"] as? Number)?.toLong() ?: 1L,
                    username = trimmedUsername,
                    passwordHash = securePasswordHash,
                    salt = salt,
                    createdAt = row["created_at"] as? String ?: timestamp,
                    isActive = when (activeVal) {
                        is Number -> activeVal.toInt()
                        is String -> activeVal.toIntOrNull() ?: 1
                        else -> 1
                    },
                    currentVersion = when (versionVal) {
                        is String -> versionVal.trim().ifBlank { defaultVersion }
                        is Number -> versionVal.toString().trim().ifBlank { defaultVersion }
                        else -> defaultVersion
                    }
                )
            } else {
                // If the read-back returns no rows, an account with id 1 and the local values is
                // returned.
                UserAccount(1L, trimmedUsername, securePasswordHash, salt, timestamp, 1, defaultVersion)
            }

            AuthResult.Success(finalAccount, "Account created successfully!")
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a network
            // error.
            if (e is CancellationException) throw e
            Log.e("CloudflareD1Client", "Registration error", e)
            AuthResult.Error("Network error: ${e.localizedMessage ?: "Failed to connect to server"}")
        }
    }

}
