package com.privivel.app.data.model

/**
 * The body of a chat send: the message text under the key content.
 */
data class SendMessageRequest(
    val content: String
)
