package ai.garvozo.feature.settings.viewmodel

import ai.garvozo.data.repository.SupportedLanguage

/**
 * Estado inmutable de los ajustes (MVI).
 */
data class SettingsState(
    val keywordNotificationsEnabled: Boolean = true,
    val keywordSoundEnabled: Boolean = true,
    val telemetryEnabled: Boolean = true,
    val supportedLanguages: List<SupportedLanguage> = emptyList(),
    val languageUiModels: List<LanguageUiModel> = emptyList(),
    /** Código del idioma del resumen de contexto. */
    val contextSummaryLanguage: String? = null,
    /** Código del idioma del resumen final. */
    val finalSummaryLanguage: String? = null,
    val isProcessingLocal: Boolean = false,
    val isLoading: Boolean = false,
    val hasError: Boolean = false
)
