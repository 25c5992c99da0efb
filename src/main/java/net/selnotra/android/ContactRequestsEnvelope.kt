/*
 * Contact requests plus an incoming count, defaulting to an empty list and zero.
 */
package net.selnotra.android

data class ContactRequestsEnvelope(
    val requests: List<ContactRequest> = emptyList(),
    val incomingCount: Int = 0
)
