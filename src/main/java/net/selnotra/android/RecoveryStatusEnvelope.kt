/*
 * Reports whether recovery is configured, defaulting to false, plus optional creation time.
 */
package net.selnotra.android

data class RecoveryStatusEnvelope(val configured: Boolean = false, val createdAt: String? = null)
