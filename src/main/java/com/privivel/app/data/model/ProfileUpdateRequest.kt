/*
 * Bundles editable profile fields; Gson writes displayName and tokenRate under snake_case keys.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class ProfileUpdateRequest(
    @SerializedName("display_name") val displayName: String,
    val bio: String,
    @SerializedName("token_rate") val tokenRate: Int
)
