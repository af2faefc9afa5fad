/*
 * Outgoing body linking a plan ID to a UTR number.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class UpiSubmitRequest(
    @SerializedName("plan_id") val planId: String,
    @SerializedName("utr_number") val utrNumber: String
)
