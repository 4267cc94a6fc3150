package ai.garvozo

import kotlinx.serialization.Serializable

/** Body of `POST /summary/partial`: a chunk of live transcript and its audio time range. */
@Serializable
data class PartialRequest(
    val sessionId: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
    val language: String?,
)
