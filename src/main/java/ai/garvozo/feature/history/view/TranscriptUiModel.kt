package ai.garvozo.feature.history.view

/** UI model for transcript segments with timestamps. */
internal data class TranscriptUiModel(
    val speakerId: Int,
    val text: String,
    val timestamp: String?,
    val timestampMs: Long
)
