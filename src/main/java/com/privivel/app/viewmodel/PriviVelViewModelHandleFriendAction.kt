/*
 * Suspending friend action that maps three statuses to API calls, then reloads the profile and
 * shows a toast on success; any other status makes no call.
 */
package com.privivel.app.viewmodel

import kotlinx.coroutines.CancellationException

suspend fun PriviVelViewModel.handleFriendAction(currentStatus: String, targetId: Int) {
    try {
        val res = when (currentStatus) {
            "none" -> api.sendFriendRequest(targetId)
            "pending_received" -> api.acceptFriendRequest(targetId)
            "friends" -> api.removeFriend(targetId)
            else -> null
        }
        if (res?.isSuccessful == true) {
            openPublicProfile(targetId.toString()) // refresh
            showToast("Friend status updated!")
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a network error.
        throw e
    } catch (_: Exception) {
        showToast("Network error")
    }
}
