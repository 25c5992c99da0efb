/*
 * Models every realtime event kind in one flat data class: type is a non-null string defaulting to
 * empty, and every other field is nullable, so an event fills only what its kind uses.
 */
package net.selnotra.android

/**
 * Defaults on all parameters also give a no-argument constructor.
 */
data class RealtimeEvent(
    val type: String = "",
    val deliveryId: String? = null,
    val message: WireMessage? = null,
    val clientId: String? = null,
    val status: String? = null,
    val error: String? = null,
    val chatId: String? = null,
    val callId: String? = null,
    val fromUserId: String? = null,
    val senderId: String? = null,
    val recipientId: String? = null,
    val video: Boolean? = null,
    val resume: Boolean? = null,
    val request: Boolean? = null,
    val reason: String? = null,
    val description: CallDescription? = null,
    val candidate: CallCandidate? = null,
    val targetClientId: String? = null,
    val userId: String? = null,
    val securityEventId: String? = null,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val deletionId: String? = null,
)
