package ai.garvozo.feature.record.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide flag indicating whether a recording session is active.
 *
 * The StateFlow's initial value is `false`, which matches the natural
 * "no recording in progress" state.
 */
object RecordingActivityRegistry {

    /**
     * Only setActive writes this; readers get the read-only view.
     */
    private val _isRecording = MutableStateFlow(false)

    /** Live recording-active flag. */
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    fun setActive(active: Boolean) {
        // Setting the same value twice emits nothing, since StateFlow only notifies collectors of
        // changes.
        _isRecording.value = active
    }
}
