package ai.garvozo.feature.settings.view

import ai.garvozo.feature.record.service.WhisperLocalService

/** UI model data class: Links the UI (local string) with the functional data (enum). */
data class ModelUiItem(
    val model: WhisperLocalService.WhisperModel,
    val title: String,
    val description: String,
    val badge: String
)
