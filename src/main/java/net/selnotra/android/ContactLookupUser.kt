/*
 * A looked-up user's fields, mostly optional, plus a display title.
 */
package net.selnotra.android

data class ContactLookupUser(
    val id: String = "",
    val username: String = "",
    val displayName: String? = null,
    val publicKey: String? = null,
    val hasAvatar: Boolean? = null,
    val inviteId: String? = null,
    val contact: Boolean? = null,
    val pending: Boolean? = null
) {
    /**
     * Uses username when displayName is null or blank.
     */
    val visibleTitle: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
