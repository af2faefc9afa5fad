/*
 * Describes one recharge request with its plan, rupee amount, tokens, UTR number and status,
 * mapping JSON keys through SerializedName.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only createdAt is optional, and it defaults to an empty string.
 */
data class RechargeRequest(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("plan_id")    val planId: String,
    @SerializedName("amount_inr") val amountInr: Double,
    val tokens: Int,
    @SerializedName("utr_number") val utrNumber: String,
    val status: String,
    @SerializedName("created_at") val createdAt: String? = ""
)
