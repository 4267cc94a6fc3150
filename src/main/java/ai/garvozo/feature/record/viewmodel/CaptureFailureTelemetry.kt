package ai.garvozo.feature.record.viewmodel

import ai.garvozo.audiocapture.CaptureProcessDiedException

/**
 * Builds analytics properties for a capture-process death; exit_code is null when no
 * CaptureProcessDiedException is in the cause chain.
 */
internal fun captureDeathAnalyticsProps(
    transcriptionMode: String,
    sourceLabel: String,
    cause: Throwable,
): Map<String, Any?> {
    // Walk the cause chain so the event carries the capture process's own
    // exit code and stderr when the death is wrapped in another exception.
    val died = generateSequence(cause) { it.cause }
        .filterIsInstance<CaptureProcessDiedException>()
        .firstOrNull()
    return mapOf(
        "transcription_mode" to transcriptionMode,
        "phase" to "capture_subprocess_died",
        "source" to sourceLabel,
        "error_class" to ((died ?: cause)::class.simpleName ?: "Unknown"),
        "exit_code" to died?.exitCode,
        "error_detail" to (died?.stderrTail ?: died?.message ?: cause.message)
            ?.takeLast(600),
    )
}
