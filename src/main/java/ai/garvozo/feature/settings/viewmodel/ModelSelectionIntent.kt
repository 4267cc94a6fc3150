/*
 * Defines the closed set of actions for model selection, each carrying a WhisperModel except
 * SaveSelection.
 */
package ai.garvozo.feature.settings.viewmodel

import ai.garvozo.feature.record.service.WhisperLocalService

sealed class ModelSelectionIntent {
    data class SelectModel(val model: WhisperLocalService.WhisperModel) : ModelSelectionIntent()
    /**
     * SaveSelection has no payload, so it is a single data object rather than a data class.
     */
    data object SaveSelection : ModelSelectionIntent()
    data class DownloadModel(val model: WhisperLocalService.WhisperModel) : ModelSelectionIntent()
    data class SetRecommendedModel(val model: WhisperLocalService.WhisperModel) : ModelSelectionIntent()
    data class DeleteModel(val model: WhisperLocalService.WhisperModel) : ModelSelectionIntent()
}
