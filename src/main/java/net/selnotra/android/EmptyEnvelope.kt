/*
 * Carries an optional ok flag and a contact code, both null by default.
 */
package net.selnotra.android

data class EmptyEnvelope(
    val ok: Boolean? = null,
    val contactCode: String? = null,
)
