/*
 * Carries a user's active flag and version, either of which can be null when absent.
 */
package com.example.cloudflare

data class UserStatusSnapshot(val isActive: Int? = null, val currentVersion: String? = null)
