/*
 * Serializable task with optional owner and deadline, both defaulting to null.
 */
package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

@Serializable
data class ActionItem(
    val task: String,
    val owner: String? = null,
    val deadline: String? = null,
)
