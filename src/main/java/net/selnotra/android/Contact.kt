/*
 * Holds one contact's data, with every field defaulted; visibleTitle picks the name to show.
 */
package net.selnotra.android

data class Contact(
    val id: String = "",
    val username: String = "",
    val displayName: String? = null,
    val publicKey: String? = null,
    val hasAvatar: Boolean? = null,
    val online: Boolean? = null,
    val lastSeenAt: String? = null
) {
    /**
     * Uses displayName unless it is null or blank, otherwise username, which may itself be empty.
     */
    val visibleTitle: String
        get() = displayName?.takeIf(String::isNotBlank) ?: username
}
