/*
 * Free messages left and an unlimited-VIP flag for a chat, from snake_case keys.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class ChatMeta(
    @SerializedName("free_messages_left") val freeMessagesLeft: Int = 0,
    @SerializedName("is_unlimited_vip") val isUnlimitedVip: Boolean = false
)
