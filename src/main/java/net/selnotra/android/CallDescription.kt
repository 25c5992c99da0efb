/*
 * Pairs a type string with an sdp string, both defaulting to empty.
 */
package net.selnotra.android

data class CallDescription(val type: String = "", val sdp: String = "")
