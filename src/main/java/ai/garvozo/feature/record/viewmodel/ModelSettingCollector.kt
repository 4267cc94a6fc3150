/*
 * Handles each emitted model setting by resolving it to a local Whisper model and storing that in
 * the view model's state. It then initializes the native transcription service with the model and
 * refreshes the device list. Init failures are logged and reported, but they never block device
 * fetching.
 */
package ai.garvozo.feature.record.viewmodel

import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.service.WhisperRustService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ModelSettingCollector(
    private val scope: CoroutineScope,
    private val viewModel: RecordViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A non-null value is tried first as a model id, then as an enum constant name, then as a
        // file name; null skips matching entirely.
        val selected = value?.let {
            WhisperLocalService.WhisperModel.fromId(it)
                ?: WhisperLocalService.WhisperModel.values().firstOrNull { m -> m.name == it }
                ?: WhisperLocalService.WhisperModel.fromFileName(it)
        }
        // If nothing matched, the first model whose files are available wins, and Base is the last
        // fallback, so a model is always chosen.
        val effectiveModel = selected
            ?: WhisperLocalService.WhisperModel.values().firstOrNull { m -> WhisperLocalService.isModelAvailable(m) }
            ?: WhisperLocalService.WhisperModel.Base

        if (viewModel._state.value.selectedLocalModel != effectiveModel) {
            viewModel._state.update { it.copy(selectedLocalModel = effectiveModel) }
        }

        // A failing local transcription init must not stop the rest of the
        // recording setup: report it and carry on with device discovery.
        try {
            WhisperRustService.init(effectiveModel)
        } catch (t: Throwable) {
            println("[RecordVM] WhisperRustService.init failed (${t::class.simpleName}: ${t.message}) — local transcription will be unavailable until next attempt.")
            ai.garvozo.telemetry.SentryService.captureException(
                t,
                mapOf(
                    "subsystem" to "whisper_init",
                    "model" to effectiveModel.name,
                ),
            )
        }
        viewModel.fetchDevices()
    }
}
