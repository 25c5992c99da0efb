/*
 * Carries a created chat's id and an optional existing flag, both defaulted.
 */
package net.selnotra.android

data class ChatCreatedEnvelope(
    val chatId: String = "",
    val existing: Boolean? = null
)
