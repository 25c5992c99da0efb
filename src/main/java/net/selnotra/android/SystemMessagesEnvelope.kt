/*
 * Holds a list of SystemEvent, empty by default, plus a nullable cursor.
 */
package net.selnotra.android

data class SystemMessagesEnvelope(
    val messages: List<SystemEvent> = emptyList(),
    val cursor: String? = null,
)
