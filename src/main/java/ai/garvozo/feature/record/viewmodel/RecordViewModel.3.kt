package ai.garvozo.feature.record.viewmodel

import ai.garvozo.audio.AudioCapture
import ai.garvozo.data.AppSettingsRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class RecordViewModel(
    private val appSettingsRepository: AppSettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(RecordState())

    private fun observeSettings() {
        // Each flow needs its own coroutine because collect suspends until viewModelScope is
        // cancelled.
        viewModelScope.launch {
            appSettingsRepository.dontShowAudioWarning.collect { dontShow ->
                _state.update { it.copy(dontShowAudioWarning = dontShow) }
            }
        }
        viewModelScope.launch {
            appSettingsRepository.dontShowMacDndWarning.collect { dontShow ->
                _state.update { it.copy(dontShowMacDndWarning = dontShow) }
            }
        }
        viewModelScope.launch {
            appSettingsRepository.recordingConsentDontAskAgain.collect { dontAskAgain ->
                _state.update { it.copy(recordingConsentDontAskAgain = dontAskAgain) }
            }
        }
        viewModelScope.launch {
            // Every emission opens the model selector, including one that reports false.
            ai.garvozo.service.CpuIncompatibilitySignal.detected.collect { detected ->
                _state.update { it.copy(
                    showModelSelector = true,
                    cpuIncompatibilityDetected = detected,
                ) }
            }
        }
        viewModelScope.launch {
            appSettingsRepository.contextSummaryLanguage.collect { lang ->
                _state.update { it.copy(contextSummaryLanguage = lang) }
            }
        }
        viewModelScope.launch {
            appSettingsRepository.finalSummaryLanguage.collect { lang ->
                _state.update { it.copy(finalSummaryLanguage = lang) }
            }
        }
        viewModelScope.launch {
            kotlinx.coroutines.flow.combine(
                appSettingsRepository.isLocalProcessingEnabled(),
                appSettingsRepository.selectedWhisperModel,
            ) { enabled, model -> enabled to model }.collect { (enabled, model) ->
                _state.update { it.copy(
                    isLocalProcessingEnabled = enabled,
                    selectedLocalModel = model,
                ) }
                // Any emission of either flow while local processing is off triggers a refetch, so
                // model changes also refetch in that mode.
                if (!enabled) fetchDevices()
            }
        }
        // On the first model value this fetches devices only if local processing is on. After that
        // it fetches only when local processing is on and the model differs from the last one
        // fetched for. prevModel changes only after a fetch.
        viewModelScope.launch {
            var prevModel: String? = null
            var initialized = false
            appSettingsRepository.selectedWhisperModel.collect { model ->
                _state.update { it.copy(selectedLocalModel = model) }
                if (!initialized) {
                    initialized = true
                    // The toggle is read once instead of collected, so flipping local processing
                    // alone never reaches this collector.
                    val isEnabled = appSettingsRepository.isLocalProcessingEnabled().first()
                    if (!isEnabled) return@collect
                } else {
                    // Solo si cambió el modelo
                    if (prevModel == model) return@collect
                    val isEnabled = appSettingsRepository.isLocalProcessingEnabled().first()
                    if (!isEnabled) return@collect
                }
                prevModel = model
                fetchDevices()
            }
        }
    }

    // Lists the audio devices, each list led by a "default" entry, and publishes them when they changed.
    private fun fetchDevices() {
        viewModelScope.launch {
            AudioCapture.listDevices().onSuccess { devices ->
                val defaultMic = ai.garvozo.audio.AudioDevice("default", "Default", ai.garvozo.audiocapture.AudioDeviceType.UNKNOWN)
                // UNKNOWN-type devices count as microphones and never appear among system devices.
                val mics = listOf(defaultMic) + devices.filter { it.type == ai.garvozo.audiocapture.AudioDeviceType.MICROPHONE || it.type == ai.garvozo.audiocapture.AudioDeviceType.UNKNOWN }
                val sys = listOf(defaultMic) + devices.filter { it.type == ai.garvozo.audiocapture.AudioDeviceType.SYSTEM }
                val currentMics = _state.value.availableMicrophones
                val currentSys = _state.value.availableSystemDevices
                // Both lists are compared first, so an unchanged device set leaves state
                // untouched. An existing selection is kept; only a null one becomes "default".
                if (mics != currentMics || sys != currentSys) {
                    _state.update { it.copy(
                        availableMicrophones = mics,
                        availableSystemDevices = sys,
                        selectedMicDeviceId = it.selectedMicDeviceId ?: "default",
                        selectedSystemDeviceId = it.selectedSystemDeviceId ?: "default",
                    ) }
                }
            }.onFailure { e ->
            }
        }
    }

}
