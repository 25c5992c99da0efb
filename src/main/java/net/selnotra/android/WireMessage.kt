/*
 * Carries one chat message as ciphertext and iv strings with chat, sender and time fields; kind
 * defaults to text and payload to a default SystemEventPayload.
 */
package net.selnotra.android

data class WireMessage(
    val id: String? = null,
    val clientId: String = "",
    val chatId: String = "",
    val senderId: String = "",
    val kind: String = "text",
    val ciphertext: String = "",
    val iv: String = "",
    val createdAt: String = "",
    val eventType: String? = null,
    val payload: SystemEventPayload = SystemEventPayload(),
)
