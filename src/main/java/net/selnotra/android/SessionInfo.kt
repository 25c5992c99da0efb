package net.selnotra.android

/**
 * Every field has a default, so a session builds even when values are absent.
 */
data class SessionInfo(
    val id: String = "",
    val device: String? = null,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    val current: Boolean = false,
)
