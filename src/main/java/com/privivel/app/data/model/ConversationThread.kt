/*
 * One inbox row: the peer, the last message and its time, and an unread count.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class ConversationThread(
    val peer: User,
    @SerializedName("last_message") val lastMessage: String? = "",
    @SerializedName("last_time") val lastTime: String? = "",
    @SerializedName("unread_count") val unreadCount: Int = 0
)
