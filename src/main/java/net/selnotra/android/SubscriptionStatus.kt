/*
 * Subscription state with a status string, active and exempt flags, nullable expiry and trial-end
 * strings, and a product id.
 */
package net.selnotra.android

data class SubscriptionStatus(
    val status: String = "",
    val active: Boolean = false,
    val exempt: Boolean = false,
    val expiresAt: String? = null,
    val trialEndsAt: String? = null,
    val productId: String = "",
)
