/*
 * Holds an issued invite's token, id, expiry time and QR and share URLs.
 */
package net.selnotra.android

data class ContactInvite(
    val token: String,
    val inviteId: String,
    val expiresAt: String,
    val qrUrl: String,
    val shareUrl: String
)
