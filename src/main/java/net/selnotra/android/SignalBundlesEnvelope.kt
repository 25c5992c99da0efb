/*
 * Groups the device bundles under one user id; left out, the fields default to an empty string and
 * an empty list.
 */
package net.selnotra.android

data class SignalBundlesEnvelope(
    val userId: String = "",
    val devices: List<SignalDeviceBundle> = emptyList()
)
