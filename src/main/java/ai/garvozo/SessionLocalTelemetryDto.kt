package ai.garvozo

import kotlinx.serialization.Serializable

/** Local-processing stats of one session, sent to `PATCH /telemetry/sessions/{id}/local`. */
@Serializable
data class SessionLocalTelemetryDto(
    val backendUsed: String,
    val gpuUsed: Boolean,
    val vadElapsedMs: Long,
    val asrElapsedMs: Long,
    val diarizationElapsedMs: Long,
    val modelLoadElapsedMs: Long,
    val totalAudioDurationS: Double,
)
