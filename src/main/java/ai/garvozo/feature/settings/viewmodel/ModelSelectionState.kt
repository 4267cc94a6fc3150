/*
 * Holds immutable state for choosing a Whisper model, with per-model download data keyed by String
 * rather than WhisperModel.
 */
package ai.garvozo.feature.settings.viewmodel

import ai.garvozo.feature.record.service.WhisperLocalService

/**
 * A fresh state recommends Base but has no selected or temporary selection and no downloads.
 */
data class ModelSelectionState(
    val hasAccelerator: Boolean = false,
    val acceleratorName: String? = null,
    val recommendedModel: WhisperLocalService.WhisperModel? = WhisperLocalService.WhisperModel.Base,
    val selectedModel: String? = null,
    val temporarySelectedModel: String? = null,
    val downloadProgress: Map<String, Float> = emptyMap(),
    val isDownloading: Map<String, Boolean> = emptyMap(),
    val downloadedModels: Set<String> = emptySet(),
)
