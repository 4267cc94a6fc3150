package ai.garvozo.feature.record.view

/** State of the microphone test. */
internal enum class MicTestState {
    /**
     * The first state, before any test ran.
     */
    Idle,
    Recording,
    Playing,
    Result,
    Error,
}
