/*
 * Reply to a UTR submission: success flag, optional status, message and request ID.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class UpiSubmitResponse(
    val success: Boolean,
    val status: String? = null,
    val message: String? = null,
    @SerializedName("request_id") val requestId: String? = null
)
