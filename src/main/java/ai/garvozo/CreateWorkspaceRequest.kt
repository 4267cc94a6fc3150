package ai.garvozo

import kotlinx.serialization.Serializable

/** Body of `POST /workspaces`. */
@Serializable
data class CreateWorkspaceRequest(
    val name: String,
    val color: String?,
)
