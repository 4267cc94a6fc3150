package ai.garvozo.auth

import kotlinx.serialization.Serializable

/** Subscription plan; sent and received as the constant name. */
@Serializable
enum class PlanType {
    FREE,
    PRO,
    MAX,
}
