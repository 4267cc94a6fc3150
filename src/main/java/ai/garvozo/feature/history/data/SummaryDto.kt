/*
 * Holds one session summary as a serializable record of plain strings, lists and maps, with its
 * timestamps kept as unparsed strings.
 */
package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

/**
 * Only id, sessionId, status, createdAt and updatedAt have no defaults, so kotlinx.serialization
 * fails to decode input that lacks any of them. Every other key may be absent and falls back to
 * null, an empty list or map, or 0 for documentCount and partialSummaryCount.
 */
@Serializable
data class SummaryDto(
    val id: String,
    val sessionId: String,
    val status: String,
    val language: String? = null,
    val detectedLanguages: List<String> = emptyList(),
    val title: String? = null,
    val type: String? = null,
    val summary: String? = null,
    val topics: List<Topic> = emptyList(),
    val keyTopic: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val callStartedAt: String? = null,
    val callEndedAt: String? = null,
    val transcript: String? = null,
    val speakerNames: Map<String, String> = emptyMap(),
    val error: String? = null,
    val actionItems: List<ActionItem> = emptyList(),
    val decisions: List<String> = emptyList(),
    val sentiment: String? = null,
    val tags: List<String> = emptyList(),
    val followUpQuestions: List<String> = emptyList(),
    val mentionedPeople: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val speakerStats: Map<String, Float>? = null,
    val transcriptionSource: String? = null,
    val hasPreExistingTranscript: Boolean? = null,
    val documentCount: Int = 0,
    val partialSummaryCount: Int = 0,
    val workspaceId: String? = null,
    val progress: Int? = null,
    val canRetry: Boolean? = null,
    val isSlow: Boolean? = null,
)
