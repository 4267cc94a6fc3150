package ai.garvozo.feature.record.view

/** State of the system playback test. */
private enum class SysTestState {
    /**
     * Private to this file, so no other file can reference it.
     */
    Idle,
    Playing,
    Result,
}
