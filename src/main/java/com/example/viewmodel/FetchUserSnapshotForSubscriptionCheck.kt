/*
 * Fetches the status snapshot for the given username through d1Client for the subscription check,
 * without checking the name first.
 */
package com.example.viewmodel

import com.example.cloudflare.UserStatusSnapshot

suspend fun fetchUserSnapshotForSubscriptionCheck( model: AuthViewModel, username: String): UserStatusSnapshot? {
    return model.d1Client.getUserStatusSnapshot(username)
}
