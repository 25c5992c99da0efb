/*
 * Holds a nullable ok flag, a device id and a prekey count, all defaulted.
 */
package net.selnotra.android

data class SignalRegistrationEnvelope(
    val ok: Boolean? = null,
    val deviceId: String = "",
    val availablePrekeys: Int = 0,
)
