package ai.garvozo.feature.record.view

/** State of the microphone test. */
private enum class MicTestState {
    /**
     * Private to this file, so no other file can reference it.
     */
    Idle,
    Recording,
    Playing,
    Result,
    Error,
}
