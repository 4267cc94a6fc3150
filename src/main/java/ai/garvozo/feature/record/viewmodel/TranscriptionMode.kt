package ai.garvozo.feature.record.viewmodel

/** Transcription mode of a recording session. */
enum class TranscriptionMode {
    /**
     * In classifyWsError, Local makes active-session errors non-fatal.
     */
    Local,
    Cloud,
}
