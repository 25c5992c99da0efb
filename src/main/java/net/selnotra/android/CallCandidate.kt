/*
 * Groups a candidate string, an optional mid and a line index, all defaulted.
 */
package net.selnotra.android

data class CallCandidate(
    val candidate: String = "",
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0,
)
