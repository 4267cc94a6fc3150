package ai.garvozo.auth

import kotlinx.serialization.Serializable

/** The plan catalogue from `GET /plans`. */
@Serializable
data class PlanCatalogDto(
    val plans: List<PlanCatalogEntryDto> = emptyList(),
)
