/*
 * Carries one device identifier, which is empty by default.
 */
package net.selnotra.android

data class DeviceEnvelope(
    val deviceId: String = "",
)
