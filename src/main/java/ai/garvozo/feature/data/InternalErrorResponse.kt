package ai.garvozo.feature.data

import kotlinx.serialization.Serializable

/** Payload del JSON de error del backend. */
@Serializable
data class InternalErrorResponse(
    val error: String
)
