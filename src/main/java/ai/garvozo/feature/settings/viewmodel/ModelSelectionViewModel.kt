/*
 * Backs a screen for choosing a local Whisper model. It combines hardware detection, the saved and
 * recommended models from settings, and which model files are on disk into a single
 * ModelSelectionState flow. UI intents arrive through dispatch and start downloads, deletions,
 * pending picks and saves. The init coroutines and each intent handler replace the state with a
 * modified copy. A pick stays in temporarySelectedModel until saveSelection writes it to settings.
 */
package ai.garvozo.feature.settings.viewmodel

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.onboarding.service.BenchmarkService
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.service.HardwareService
import ai.garvozo.util.StorageUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class ModelSelectionViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    private val benchmarkService: BenchmarkService
) : ViewModel() {

    private val _state = MutableStateFlow(ModelSelectionState())
    public val state: StateFlow<ModelSelectionState> = _state.asStateFlow()

    init {
        detectHardware()
        observeSelectedModel()
        observeRecommendedModel()
        checkDownloadedModels()
    }

    private fun observeRecommendedModel() {
        viewModelScope.launch {
            appSettingsRepository.recommendedWhisperModel.collect { recommendedName ->
                if (recommendedName != null) {
                    // The stored value may be an id, a file name or an enum name
                    val model = WhisperModel.fromId(recommendedName)
                        ?: WhisperModel.fromFileName(recommendedName)
                        ?: runCatching { WhisperModel.valueOf(recommendedName) }.getOrNull()
                    // Names that match no id, file name or enum constant leave the current
                    // recommendation unchanged. Whichever of this collector and detectHardware
                    // writes last decides recommendedModel.
                    if (model != null) {
                         _state.value = _state.value.copy(recommendedModel = model)
                    }
                }
            }
        }
    }

    /**
     * A later emission of the stored recommendation, or the hardware check finishing, can replace
     * this value.
     */
    private fun setRecommendedModel(model: WhisperModel) {
         _state.value = _state.value.copy(recommendedModel = model)
    }

    private fun detectHardware() {
        viewModelScope.launch {
            val hwInfo = HardwareService.getBestHardwareInfo()
            // Any provider other than "cpu" counts as an accelerator. For example, provider "cpu"
            // recommends Base, and any other provider recommends LargeV3Turbo.
            val hasAccelerator = hwInfo.provider != "cpu"
            val recommended = if (hasAccelerator) WhisperModel.LargeV3Turbo else WhisperModel.Base
            
            _state.value = _state.value.copy(
                hasAccelerator = hasAccelerator,
                acceleratorName = hwInfo.acceleratorName,
                recommendedModel = recommended
            )
        }
    }

    private fun observeSelectedModel() {
        viewModelScope.launch {
            // Each emission updates selectedModel. temporarySelectedModel is filled from it only
            // while null, so an unsaved pick survives. If the user picked X and settings then emit
            // Y, selectedModel becomes Y and the pending pick stays X.
            appSettingsRepository.selectedWhisperModel.collect { selectedModel ->
                _state.value = _state.value.copy(
                    selectedModel = selectedModel,
                    temporarySelectedModel = _state.value.temporarySelectedModel ?: selectedModel
                )
            }
        }
    }

    /**
     * This is the single entry point for UI actions. Each intent is handed to one private handler.
     */
    public fun dispatch(intent: ModelSelectionIntent) {
        when (intent) {
            is ModelSelectionIntent.DownloadModel -> downloadModel(intent.model)
            is ModelSelectionIntent.SelectModel -> selectModel(intent.model)
            is ModelSelectionIntent.SaveSelection -> saveSelection()
            is ModelSelectionIntent.SetRecommendedModel -> setRecommendedModel(intent.model)
            is ModelSelectionIntent.DeleteModel -> deleteModel(intent.model)
        }
    }

    private fun deleteModel(model: WhisperModel) {
        viewModelScope.launch(Dispatchers.IO) {
            val modelsDir = StorageUtils.modelsDir
            
            // Delete main model file
            val file = File(modelsDir, model.fileName)
            // The boolean result of delete is ignored, so a failed delete shows up only when the
            // refresh still finds the file.
            if (file.exists()) file.delete()

            // Delete partial file if exists
            val partFile = File(modelsDir, model.fileName + ".part")
            if (partFile.exists()) partFile.delete()

            // This refreshes downloadedModels so the deleted model drops out of it.
            checkDownloadedModels()
        }
    }

    /**
     * Each enum model is checked for availability on the IO dispatcher. The resulting set is then
     * written on the main dispatcher.
     */
    private fun checkDownloadedModels() {
        viewModelScope.launch(Dispatchers.IO) {
            // downloadedModels holds enum names, not ids or file names.
            val downloadedIds = WhisperModel.values()
                .filter { model -> WhisperLocalService.isModelAvailable(model) }
                .map { it.name }
                .toSet()
            withContext(Dispatchers.Main) {
                _state.value = _state.value.copy(downloadedModels = downloadedIds)
            }
        }
    }

    private fun selectModel(model: WhisperModel) {
        // This stores the model id, while downloadedModels and isDownloading are keyed by enum name.
        _state.value = _state.value.copy(temporarySelectedModel = model.id)
    }

    private fun saveSelection() {
        // With no pick and no stored selection yet, saving does nothing.
        val temp = _state.value.temporarySelectedModel ?: return
        viewModelScope.launch {
            appSettingsRepository.setSelectedWhisperModel(temp)
            // Saving a model also turns local processing on.
            appSettingsRepository.setLocalProcessingEnabled(true)
        }
    }

    private fun downloadModel(model: WhisperModel) {
        // A model already flagged as downloading is skipped. After a download ends, its flag is
        // false, so it can be retried.
        if (_state.value.isDownloading[model.name] == true) return

        viewModelScope.launch {
            _state.value = _state.value.copy(
                isDownloading = _state.value.isDownloading + (model.name to true)
            )

            try {
                // Each emitted progress value replaces that model's entry in downloadProgress.
                // Entries are never removed, so the last value stays after the download ends.
                WhisperLocalService.downloadModel(model).collect { progress ->
                    _state.value = _state.value.copy(
                        downloadProgress = _state.value.downloadProgress + (model.name to progress)
                    )
                }
                // This line runs only if the download flow completes without throwing.
                checkDownloadedModels() // Refresh status after download
            } catch (e: Exception) {
                // Failures are only logged, and downloadedModels is not refreshed.
                e.printStackTrace()
            } finally {
                // This runs after success, failure or cancellation, so the downloading flag is
                // always cleared.
                _state.value = _state.value.copy(
                    isDownloading = _state.value.isDownloading + (model.name to false)
                )
            }
        }
    }
}
