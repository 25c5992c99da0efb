/*
 * Wraps a list of Contact values, empty by default.
 */
package net.selnotra.android

data class ContactsEnvelope(
    val contacts: List<Contact> = emptyList()
)
