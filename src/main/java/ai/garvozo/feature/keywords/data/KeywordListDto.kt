/*
 * Serializable keyword list whose keywords default to an empty list when absent from decoded
 * input.
 */
package ai.garvozo.feature.keywords.data

import kotlinx.serialization.Serializable

@Serializable
data class KeywordListDto(
    val id: String,
    val name: String,
    val keywords: List<KeywordDto> = emptyList(),
    val createdAt: Long,
)
