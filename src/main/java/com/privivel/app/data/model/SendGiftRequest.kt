/*
 * Wraps the gift id, which is sent under the gift_id key.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class SendGiftRequest(
    @SerializedName("gift_id") val giftId: String
)
