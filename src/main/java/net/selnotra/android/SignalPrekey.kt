/*
 * Pairs an id with a key string, defaulting to zero and an empty string.
 */
package net.selnotra.android

data class SignalPrekey(
    val id: Int = 0,
    val publicKey: String = ""
)
