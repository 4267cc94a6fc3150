package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

/**
 * Result of a checkout request, carrying the URL of the checkout page.
 */
@Serializable
data class CheckoutResponse(
    val checkoutUrl: String,
)
