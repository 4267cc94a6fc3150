package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

class HistoryRepository {
    @Serializable
    data class KeywordMatchDto(
        val id: String,
        val keyword: String,
        val timestamp: Long,
        val context: String?,
    )

    @Serializable
    private data class UpdateSpeakersRequest(val speakerNames: String)

    @Serializable
    data class LocalSegment(
        val speakerId: Int,
        val text: String,
        val startTimeMs: Long,
        val endTimeMs: Long,
    )
}
