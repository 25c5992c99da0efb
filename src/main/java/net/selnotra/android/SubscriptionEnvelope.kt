/*
 * Wraps a single SubscriptionStatus, which defaults to an inactive, non-exempt status.
 */
package net.selnotra.android

data class SubscriptionEnvelope(
    val subscription: SubscriptionStatus = SubscriptionStatus(),
)
