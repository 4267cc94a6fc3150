/*
 * Request body holding a new list's name, serialized under the key "name".
 */
package ai.garvozo.feature.keywords.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateListRequest(
    @SerialName("name") val name: String,
)
