/*
 * Holds one chat's data with a default for every field, so a chat can be built when values are
 * missing; visibleTitle picks the name to show.
 */
package net.selnotra.android

data class Chat(
    val id: String = "",
    val title: String = "",
    val isGroup: Boolean = false,
    val peerUserId: String? = null,
    val peerUsername: String? = null,
    val peerDisplayName: String? = null,
    val unreadCount: Int = 0,
    val lastMessagePreview: String? = null,
    val updatedAt: String? = null,
    val lastAt: String? = null,
    val peerHasAvatar: Boolean? = null,
    val groupHasAvatar: Boolean? = null,
    val notificationsMuted: Boolean? = null,
    val pinned: Boolean? = null,
    val isPlatform: Boolean = false,
    val isAccountSystem: Boolean = false,
    val systemKind: String? = null
) {
    /**
     * Tries peerDisplayName, then peerUsername, skipping either when null or blank; for example, a
     * null display name with username "ann" gives "ann", and if both are skipped, a blank title
     * falls back to fixed text.
     */
    val visibleTitle: String
        get() = peerDisplayName?.takeIf(String::isNotBlank)
            ?: peerUsername?.takeIf(String::isNotBlank)
            ?: title.ifBlank { "Защищённый чат" }
}
