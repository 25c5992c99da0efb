/*
 * Holds a user and optional recovery-code fields, each with a default.
 */
package net.selnotra.android

data class AuthEnvelope(
    val user: User = User(),
    val recoveryCode: String? = null,
    val recoveryCodeReplaced: Boolean? = null,
)
