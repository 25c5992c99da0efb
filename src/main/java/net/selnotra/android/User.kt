/*
 * Holds one user's fields; each property has a default, so User() needs no arguments.
 */
package net.selnotra.android

data class User(
    val id: String = "",
    val username: String = "",
    val displayName: String? = null,
    val bio: String? = null,
    val contactCode: String? = null,
    val hasAvatar: Boolean? = null,
    val isAdmin: Boolean? = null,
)
