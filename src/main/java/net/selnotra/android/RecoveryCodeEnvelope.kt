/*
 * Holds a recovery code, empty by default, plus optional creation time.
 */
package net.selnotra.android

data class RecoveryCodeEnvelope(val recoveryCode: String = "", val createdAt: String? = null)
