/*
 * Holds ICE server credentials. urls is typed Any?, so callers must check its runtime type before
 * use.
 */
package net.selnotra.android

data class IceServerEnvelope(
    val urls: Any? = null,
    val username: String? = null,
    val credential: String? = null,
)
