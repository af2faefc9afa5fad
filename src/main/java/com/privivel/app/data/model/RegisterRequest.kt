/*
 * Carries sign-up details, with display_name as the JSON key for the display name.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only username is optional, and it defaults to null.
 */
data class RegisterRequest(
    @SerializedName("display_name") val displayName: String,
    val email: String,
    val gender: String,
    val username: String? = null,
    val password: String
)
