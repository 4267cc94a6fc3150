package ai.garvozo.updates

import kotlinx.serialization.Serializable

/** The newest release the backend advertises. */
@Serializable
data class LatestReleaseDto(
    val version: String,
    val downloadUrl: String,
    val sha256: String? = null,
    val releaseNotesPt: String? = null,
    val releaseNotesEn: String? = null,
)
