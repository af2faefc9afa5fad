/*
 * Support-chat settings read from snake_case JSON keys; every field has a default, used when the
 * object is built without arguments.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class SupportConfig(
    @SerializedName("whatsapp_support_number") val whatsappSupportNumber: String = "910000000000",
    @SerializedName("whatsapp_support_enabled") val whatsappSupportEnabled: Boolean = true,
    @SerializedName("whatsapp_support_message") val whatsappSupportMessage: String = "Hi, I need help with my coin payment."
)
