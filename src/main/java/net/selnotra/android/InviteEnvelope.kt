/*
 * Holds an invite id and its expiry as text, both empty by default.
 */
package net.selnotra.android

data class InviteEnvelope(
    val inviteId: String = "",
    val expiresAt: String = "",
)
