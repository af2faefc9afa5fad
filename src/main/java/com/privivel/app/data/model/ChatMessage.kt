/*
 * One message between a sender id and a receiver id, with its token cost, type and optional media.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * isFree is an Int flag, not a Boolean.
 */
data class ChatMessage(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("receiver_id") val receiverId: Int,
    val content: String,
    @SerializedName("tokens_cost") val tokensCost: Int = 0,
    @SerializedName("is_free") val isFree: Int = 0,
    @SerializedName("created_at") val createdAt: String? = "",
    @SerializedName("message_type") val messageType: String? = "text",
    @SerializedName("media_url") val mediaUrl: String? = null
)
