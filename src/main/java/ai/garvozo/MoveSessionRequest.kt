package ai.garvozo

import kotlinx.serialization.Serializable

/** Body of `PATCH /summary/{summaryId}/workspace`. */
@Serializable
data class MoveSessionRequest(
    val workspaceId: String,
)
