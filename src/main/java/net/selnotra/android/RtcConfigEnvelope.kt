package net.selnotra.android

/**
 * iceServers defaults to an empty list, so it is never null.
 */
data class RtcConfigEnvelope(
    val iceServers: List<IceServerEnvelope> = emptyList(),
)
