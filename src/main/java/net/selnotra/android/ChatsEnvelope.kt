/*
 * Wraps a list of chats, which is empty when none is given.
 */
package net.selnotra.android

data class ChatsEnvelope(
    val chats: List<Chat> = emptyList()
)
