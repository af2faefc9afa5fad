/*
 * UPI payment details: payee ID, merchant name, payment URI and an optional base64-encoded QR
 * image.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class UpiQrResponse(
    @SerializedName("upi_id") val upiId: String,
    @SerializedName("merchant_name") val merchantName: String,
    @SerializedName("upi_uri") val upiUri: String,
    @SerializedName("qr_base64") val qrBase64: String? = null
)
