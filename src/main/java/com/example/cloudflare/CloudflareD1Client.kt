package com.example.cloudflare

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CloudflareD1Client {

    /**
     * Signs in an existing user by email, or registers a new one.
     */
    suspend fun loginOrRegisterGoogleUser(
        emailId: String,
        googleIdToken: String?
    ): AuthResult<UserAccount> {
        val email = emailId.trim().lowercase(Locale.US)
        if (email.isBlank()) {
            return AuthResult.Error("Google Sign-In did not return a valid email ID.")
        }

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

            if (lookup.success && lookup.rows.isNotEmpty()) {
                val row = lookup.rows.first()
                val storedUsername = ((row["username"] as? String) ?: email).trim()
                val storedHash = row["password_hash"] as? String ?: ""
                val storedSalt = row["salt"] as? String ?: ""
                val id = (row["id"] as? Number)?.toLong() ?: 1L
                val date = row["created_at"] as? String ?: ""
                val isActive = when (val value = row["IsActive"] ?: row["isactive"] ?: row["is_active"]) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: 1
                    else -> 1
                }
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

            val salt = CryptoUtils.generateSalt()
            val normalizedToken = googleIdToken?.takeIf { it.isNotBlank() } ?: "GOOGLE_AUTH_$email"
            val hash = CryptoUtils.hashPassword(normalizedToken, email, salt)
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

            var insert = executeQuery(
                sql = "INSERT INTO users (username, password_hash, salt, created_at, IsActive, currentVersion) VALUES (?, ?, ?, ?, ?, ?);",
                params = listOf(email, hash, salt, timestamp, 1, "1.0")
            )
            if (!insert.success) {
                // If the insert fails, add the newer columns and retry once without currentVersion.
                executeQuery("ALTER TABLE users ADD COLUMN IsActive INTEGER DEFAULT 1;", emptyList())
                executeQuery("ALTER TABLE users ADD COLUMN currentVersion TEXT DEFAULT '1.0';", emptyList())
                insert = executeQuery(
                    sql = "INSERT INTO users (username, password_hash, salt, created_at, IsActive) VALUES (?, ?, ?, ?, ?);",
                    params = listOf(email, hash, salt, timestamp, 1)
                )
            }

            if (!insert.success) {
                return AuthResult.Error(insert.errorMessage ?: "Failed to save Google user in users table.")
            }

            // Ensure IsActive and currentVersion are populated for the new user.
            executeQuery(
                sql = "UPDATE users SET IsActive = 1, currentVersion = COALESCE(NULLIF(TRIM(currentVersion), ''), ?) WHERE LOWER(username) = LOWER(?);",
                params = listOf("1.0", email)
            )

            val inserted = executeQuery(
                sql = "SELECT id, username, password_hash, salt, created_at, IsActive, currentVersion FROM users WHERE LOWER(username) = LOWER(?) LIMIT 1;",
                params = listOf(email)
            )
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
            Log.e("CloudflareD1Client", "Google login/registration error", e)
            AuthResult.Error("Network error: ${e.localizedMessage ?: "Failed to connect to server"}")
        }
    }
}
