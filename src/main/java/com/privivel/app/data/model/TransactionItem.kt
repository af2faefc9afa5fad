/*
 * One transaction record: type, INR amount, token count, and optional description and creation
 * timestamp string.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class TransactionItem(
    val id: Int,
    val type: String,
    @SerializedName("amount_inr") val amountInr: Double = 0.0,
    val tokens: Int,
    val description: String? = "",
    @SerializedName("created_at") val createdAt: String? = ""
)
