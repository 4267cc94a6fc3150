package ai.garvozo

import kotlinx.serialization.Serializable

/**
 * One transcript segment, as the backend returns it and as the mic sidecar stores it.
 * Speaker -1 is the user's own microphone. [endTimeMs] may be absent.
 */
@Serializable
data class TranscriptSegmentDto(
    val speakerId: Int,
    val text: String,
    val startTimeMs: Long,
    val endTimeMs: Long? = null,
)
