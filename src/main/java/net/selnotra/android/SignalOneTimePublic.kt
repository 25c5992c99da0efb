/*
 * Pairs a numeric id with a key string; unlike SignalPrekey, both fields must be given.
 */
package net.selnotra.android

data class SignalOneTimePublic(
    val id: Int,
    val publicKey: String
)
