/*
 * One event with an id, an event type, a payload and a creation time, each defaulting empty.
 */
package net.selnotra.android

data class SystemEvent(
    val id: String = "",
    val eventType: String = "",
    val payload: SystemEventPayload = SystemEventPayload(),
    val createdAt: String = "",
)
