/*
 * Holds connection settings; isConfigured accepts either a non-blank worker URL alone or all three
 * of account, database and token.
 */
package com.example.cloudflare

/**
 * Cloudflare configuration data class
 */
data class CloudflareConfig(
    val accountId: String = "",
    val databaseId: String = "",
    val apiToken: String = "",
    val workerUrl: String = ""
) {
    fun isConfigured(): Boolean {
        return (accountId.isNotBlank() && databaseId.isNotBlank() && apiToken.isNotBlank()) || workerUrl.isNotBlank()
    }
}
