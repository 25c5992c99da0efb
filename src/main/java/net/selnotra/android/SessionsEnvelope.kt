/*
 * Holds a list of SessionInfo entries, which is empty when no argument is given.
 */
package net.selnotra.android

data class SessionsEnvelope(
    val sessions: List<SessionInfo> = emptyList()
)
