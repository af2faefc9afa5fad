/*
 * Pairs a success flag with an optional user and two optional error strings.
 */
package com.privivel.app.data.model

data class AuthResponse(
    val success: Boolean,
    val user: User? = null,
    val error: String? = null,
    val detail: String? = null
)
