package ai.garvozo.auth

import kotlinx.serialization.Serializable

/**
 * The signed-in user's account from `GET /account/me`, also stored in the account cache.
 */
@Serializable
data class UserAccountDto(
    val plan: PlanType? = null,
    val email: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val credits: Credits,
    val estimates: Estimates,
    val planDefinition: PlanDefinition,
    val featureCosts: List<FeatureCost> = emptyList(),
    val freeLimitSeconds: Int? = null,
    val hasPaidMembership: Boolean = false,
) {
    /** Credit balance of the account. */
    @Serializable
    data class Credits(
        val available: Int,
        val limit: Int,
        val consumed: Int,
        val isUnlimited: Boolean = false,
    )

    /** How much the remaining credits buy; null when the backend gives no estimate. */
    @Serializable
    data class Estimates(
        val streamMinutesRemaining: Int? = null,
        val batchMinutesRemaining: Int? = null,
        val docsRemaining: Int? = null,
        val summariesRemaining: Int? = null,
    )

    /** Limits of the current plan. */
    @Serializable
    data class PlanDefinition(
        val maxSessionSeconds: Int,
    )

    /** Credit cost of one feature, keyed by an id such as `STREAM_PER_MINUTE`. */
    @Serializable
    data class FeatureCost(
        val id: String,
        val creditCost: Int,
    )
}
