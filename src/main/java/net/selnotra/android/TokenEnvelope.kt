/*
 * Holds a single token string, which is empty unless set at construction.
 */
package net.selnotra.android

data class TokenEnvelope(
    val token: String = "",
)
