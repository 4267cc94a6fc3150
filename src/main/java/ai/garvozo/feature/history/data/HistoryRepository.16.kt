package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

/**
 * Holds the request body type; omitted options decode as null, except wantSummary, which defaults
 * to true.
 */
class HistoryRepository {

    /** Serializable body that groups transcript segments with their language, summary, model and append options. */
    @Serializable
    data class LocalTranscriptRequest(
        val segments: List<LocalSegment>,
        val language: String? = null,
        val wantSummary: Boolean? = true,
        val detectedLanguage: String? = null,
        val modelId: String? = null,
        val append: Boolean? = null,
    )
}
