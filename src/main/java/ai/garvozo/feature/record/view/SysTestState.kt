package ai.garvozo.feature.record.view

/** State of the system playback test. */
internal enum class SysTestState {
    /**
     * The first state, before any test ran.
     */
    Idle,
    Playing,
    Result,
}
