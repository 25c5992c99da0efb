/*
 * Holds queued realtime events as deliveries, empty unless supplied.
 */
package net.selnotra.android

data class PendingEnvelope(val deliveries: List<RealtimeEvent> = emptyList())
