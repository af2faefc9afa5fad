/*
 * Pairs an identity string with a password for login.
 */
package com.privivel.app.data.model

data class LoginRequest(
    val identity: String,
    val password: String
)
