/*
 * Holds one notification; is_read arrives as an integer flag, default 0, and created_at as text.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    val id: Int,
    val title: String,
    val message: String,
    val category: String? = "info",
    @SerializedName("is_read") val isRead: Int = 0,
    @SerializedName("created_at") val createdAt: String? = ""
)
