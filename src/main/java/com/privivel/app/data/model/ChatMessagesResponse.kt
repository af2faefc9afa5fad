/*
 * Groups a chat peer, its message list and the quota metadata in one response.
 */
package com.privivel.app.data.model

data class ChatMessagesResponse(
    val peer: User,
    val messages: List<ChatMessage>,
    val meta: ChatMeta
)
