/*
 * A contact request in either direction, with a display title.
 */
package net.selnotra.android

data class ContactRequest(
    val id: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String? = null,
    val outgoing: Boolean = false,
    val hasAvatar: Boolean? = null
) {
    /**
     * Shows username when displayName is null or blank.
     */
    val visibleTitle: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
