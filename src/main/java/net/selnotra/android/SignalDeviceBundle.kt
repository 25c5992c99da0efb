/*
 * Holds one device's key fields as strings with numeric ids; keyVersion and oneTimePrekey stay
 * null unless supplied, so callers must handle their absence.
 */
package net.selnotra.android

data class SignalDeviceBundle(
    val deviceId: String = "",
    val identityKey: String = "",
    val signingKey: String = "",
    val signedPrekeyId: Int = 0,
    val signedPrekey: String = "",
    val signedPrekeySignature: String = "",
    val fingerprint: String = "",
    val keyVersion: Int? = null,
    val oneTimePrekey: SignalPrekey? = null
)
