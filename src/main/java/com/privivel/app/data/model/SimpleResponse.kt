/*
 * Generic outcome: success flag plus optional message, detail and error text.
 */
package com.privivel.app.data.model

data class SimpleResponse(
    val success: Boolean = true,
    val message: String? = null,
    val detail: String? = null,
    val error: String? = null
)
