/*
 * Holds a wrapped chat key: sender public key, iv and ciphertext, all required.
 */
package net.selnotra.android

data class WrappedChatKey(
    val senderPublicKey: String,
    val iv: String,
    val ciphertext: String,
)
