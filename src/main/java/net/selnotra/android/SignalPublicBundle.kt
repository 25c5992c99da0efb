/*
 * Gathers identity, signing and signed-prekey fields with a list of one-time keys; only version
 * has a default, which is 1.
 */
package net.selnotra.android

data class SignalPublicBundle(
    val version: Int = 1,
    val identityKey: String,
    val signingKey: String,
    val signedPrekeyId: Int,
    val signedPrekey: String,
    val signedPrekeySignature: String,
    val fingerprint: String,
    val oneTimePrekeys: List<SignalOneTimePublic>
)
