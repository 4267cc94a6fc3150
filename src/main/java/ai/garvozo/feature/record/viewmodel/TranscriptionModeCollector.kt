/*
 * Maps an emitted boolean onto the state's transcription mode, with true selecting Local and false
 * selecting Cloud; isPremium is not checked here.
 */
package ai.garvozo.feature.record.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptionModeCollector(private val viewModel: RecordViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val mode = if (value) TranscriptionMode.Local else TranscriptionMode.Cloud
        viewModel._state.value = viewModel._state.value.copy(transcriptionMode = mode)
    }
}
