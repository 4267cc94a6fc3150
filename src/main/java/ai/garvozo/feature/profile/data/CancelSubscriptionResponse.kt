/*
 * Serializable response model with one optional scheduledAt string.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when scheduledAt is absent.
 */
@Serializable
internal data class CancelSubscriptionResponse(
    val scheduledAt: String? = null,
)
