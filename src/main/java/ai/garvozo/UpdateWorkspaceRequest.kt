package ai.garvozo

import kotlinx.serialization.Serializable

/**
 * Body of `PATCH /workspaces/{id}`. Neither field has a default, so a null is sent as JSON null.
 */
@Serializable
data class UpdateWorkspaceRequest(
    val name: String?,
    val color: String?,
)
