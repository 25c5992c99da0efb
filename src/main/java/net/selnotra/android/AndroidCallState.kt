/*
 * Immutable snapshot of one call; camera defaults to the video flag, and connection fields start
 * false or null.
 */
package net.selnotra.android

data class AndroidCallState(
    val callId: String,
    val chat: Chat,
    val peerId: String,
    val incoming: Boolean,
    val video: Boolean,
    val statusText: String,
    val connected: Boolean = false,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val camera: Boolean = video,
    val connectedAtMillis: Long? = null,
)
