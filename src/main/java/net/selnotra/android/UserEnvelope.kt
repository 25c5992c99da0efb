/*
 * Wraps an optional User; user defaults to null when none is given.
 */
package net.selnotra.android

data class UserEnvelope(
    val user: User? = null,
)
