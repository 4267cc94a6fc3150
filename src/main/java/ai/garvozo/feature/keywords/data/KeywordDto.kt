/*
 * Serializable record of one keyword, with its id, text value and creation time.
 */
package ai.garvozo.feature.keywords.data

import kotlinx.serialization.Serializable

@Serializable
data class KeywordDto(
    val id: String,
    val value: String,
    val createdAt: Long,
)
