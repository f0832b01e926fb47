/*
 * Success carries data plus an optional message; Error, typed as Nothing, carries a message and an
 * optional cause.
 */
package com.example.cloudflare

/**
 * Result wrapper for authentication operations
 */
sealed class AuthResult<out T> {
    data class Success<T>(
        val data: T,
        val message: String? = null
    ) : AuthResult<T>()
    
    data class Error(
        val message: String,
        val cause: Throwable? = null
    ) : AuthResult<Nothing>()

}
