/*
 * SystemEventPayloadAdapter fills only text for non-object payloads, so title stays null.
 */
package net.selnotra.android

data class SystemEventPayload(
    val title: String? = null,
    val text: String? = null,
)
