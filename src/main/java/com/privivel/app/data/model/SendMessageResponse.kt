package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

// Send message response
data class SendMessageResponse(
    val success: Boolean = true,
    val message: ChatMessage? = null,
    @SerializedName("new_balance") val newBalance: Int? = null,
    @SerializedName("free_left") val freeLeft: Int? = null,
    val detail: String? = null
)
