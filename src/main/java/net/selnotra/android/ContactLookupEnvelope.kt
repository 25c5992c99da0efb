/*
 * Wraps one looked-up user, defaulting to an empty ContactLookupUser when none is given.
 */
package net.selnotra.android

data class ContactLookupEnvelope(
    val user: ContactLookupUser = ContactLookupUser()
)
