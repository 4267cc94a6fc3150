/*
 * Serializable record of one summary for the audio span from startAudioTimeMs to endAudioTimeMs;
 * keyTopic and createdAt are optional.
 */
package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

@Serializable
data class PartialSummaryDto(
    val id: String,
    val startAudioTimeMs: Long,
    val endAudioTimeMs: Long,
    val summary: String,
    val keyTopic: String? = null,
    val createdAt: String? = null,
)
