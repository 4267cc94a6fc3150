package ai.garvozo.auth

import kotlinx.serialization.Serializable

/** One plan of the catalogue: its price as the server words it and the credits it gives each month. */
@Serializable
data class PlanCatalogEntryDto(
    val plan: PlanType,
    val priceLabel: String,
    val monthlyCredits: Int,
)
