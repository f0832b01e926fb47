/*
 * Fetches a user's status snapshot through d1Client, but skips the call and returns null when the
 * username is null or blank.
 */
package com.example.viewmodel

import com.example.cloudflare.UserStatusSnapshot

suspend fun fetchUserSnapshotForVersionCheck( model: AuthViewModel, username: String?): UserStatusSnapshot? {
    return if (!username.isNullOrBlank()) {
        model.d1Client.getUserStatusSnapshot(username)
    } else {
        null
    }
}
