package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

/** A topic of a session's summary; contributions are keyed by speaker id (-1 is the microphone user). */
@Serializable
data class Topic(
    val title: String,
    val description: String = "",
    val contributions: Map<String, String> = emptyMap(),
)
