package ai.garvozo

import kotlinx.serialization.Serializable

/**
 * A workspace of the signed-in user. [color] is a hex string such as `#RRGGBB`, or null.
 */
@Serializable
data class WorkspaceDto(
    val id: String,
    val name: String,
    val color: String? = null,
    val isDefault: Boolean = false,
    val sessionCount: Int = 0,
)
