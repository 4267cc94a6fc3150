package ai.garvozo.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Raised once the native engine dies with an illegal-instruction or abort code, so the record
 * screen can tell the user this CPU can't run local transcription.
 */
object CpuIncompatibilitySignal {
    private val _detected = MutableStateFlow(false)
    val detected: StateFlow<Boolean> = _detected.asStateFlow()

    fun markIncompatible() {
        _detected.value = true
    }
}
