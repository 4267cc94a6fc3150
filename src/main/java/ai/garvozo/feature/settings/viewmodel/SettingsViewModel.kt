/*
 * Exposes the settings screen's state as one StateFlow and turns user intents into persisted
 * setting changes. Nine sources feed that state: five repository settings, the
 * LocalProcessingManager job list, and three private flows for the language fetch. Each intent
 * records an analytics event, then launches a repository write. The new value reaches the UI only
 * when the repository flow emits it back through the combined state. Languages are fetched on
 * construction and again on each retry intent.
 */
package ai.garvozo.feature.settings.viewmodel

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.data.repository.LanguageRepository
import ai.garvozo.data.repository.SupportedLanguage
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.record.service.JobStatus
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.service.ProcessingJob
import ai.garvozo.telemetry.PostHogService
import ai.garvozo.telemetry.analyticsCapture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    private val languageRepository: LanguageRepository,
    private val localProcessingManager: LocalProcessingManager
) : ViewModel() {

    /**
     * Replaced, not appended, on each load, and emptied on error.
     */
    private val _supportedLanguages = MutableStateFlow<List<SupportedLanguage>>(emptyList())
    /**
     * Loading and error flags for the language fetch; only loadSupportedLanguages writes them.
     */
    private val _isLoading = MutableStateFlow(false)
    private val _hasError = MutableStateFlow(false)

    /**
     * Nine flows go through the array overload of combine, so values arrive untyped and are cast
     * by position; reordering or adding a source means changing the indices below. The upstream
     * stops 5000 ms after the last collector leaves, and until the first combination the value is
     * a default SettingsState.
     */
    val state: StateFlow<SettingsState> = combine(
        appSettingsRepository.keywordNotificationsEnabled,
        appSettingsRepository.keywordSoundEnabled,
        appSettingsRepository.telemetryEnabled,
        appSettingsRepository.contextSummaryLanguage,
        appSettingsRepository.finalSummaryLanguage,
        localProcessingManager.jobs,
        _supportedLanguages,
        _isLoading,
        _hasError
    ) { array ->
        val keywordNotificationsEnabled = array[0] as Boolean
        val keywordSoundEnabled = array[1] as Boolean
        val telemetryEnabled = array[2] as Boolean
        val contextLanguage = array[3] as? String
        val finalLanguage = array[4] as? String
        val activeJobs = array[5] as List<ProcessingJob>
        val landmarkLanguages = array[6] as List<SupportedLanguage>
        val isLoading = array[7] as Boolean
        val hasError = array[8] as Boolean

        // Only these three statuses count as active: a job list with one TRANSCRIBING job and any
        // others gives true, and an empty list gives false.
        val isProcessing = activeJobs.any {
            it.status == JobStatus.PENDING || it.status == JobStatus.TRANSCRIBING || it.status == JobStatus.DIARIZING
        }

        // Recomputed on every emission of any source, including unrelated toggles.
        val displayLanguages = createLanguageUiModels(landmarkLanguages)

        SettingsState(
            keywordNotificationsEnabled = keywordNotificationsEnabled,
            keywordSoundEnabled = keywordSoundEnabled,
            telemetryEnabled = telemetryEnabled,
            supportedLanguages = landmarkLanguages,
            languageUiModels = displayLanguages,
            contextSummaryLanguage = contextLanguage,
            finalSummaryLanguage = finalLanguage,
            isProcessingLocal = isProcessing,
            isLoading = isLoading,
            hasError = hasError
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = SettingsState()
    )

    init {
        loadSupportedLanguages()
    }

    /**
     * Each intent maps to one handler, and handlers return at once because repository work runs in
     * a launched coroutine.
     */
    fun dispatch(intent: SettingsIntent) {
        when (intent) {
            is SettingsIntent.ToggleKeywordNotifications -> toggleKeywordNotifications(intent.enabled)
            is SettingsIntent.ToggleKeywordSound -> toggleKeywordSound(intent.enabled)
            is SettingsIntent.ToggleTelemetry -> toggleTelemetry(intent.enabled)
            is SettingsIntent.SetContextSummaryLanguage -> setContextSummaryLanguage(intent.code)
            is SettingsIntent.SetFinalSummaryLanguage -> setFinalSummaryLanguage(intent.code)
            is SettingsIntent.RetryLoadLanguages -> loadSupportedLanguages()
        }
    }

    /** Builds the picker display list: the system-default option first, then supported languages. */
    internal fun createLanguageUiModels(
        languages: List<SupportedLanguage>
    ): List<LanguageUiModel> {
        // Read on each call, so names follow the device locale at the time of the latest emission.
        val defaultLocale = Locale.getDefault()
        // The null code stands for the system default, named in its own language, such as English
        // for en-US.
        val defaultOption = LanguageUiModel(
            code = null,
            displayName = defaultLocale.displayLanguage.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(defaultLocale) else it.toString()
            }
        )

        // Each code is parsed as a language tag and named in the default locale; with an English
        // default, de shows as German. The first letter is title-cased for languages whose names
        // are lowercase.
        val languageOptions = languages.map { lang ->
            val locale = Locale.forLanguageTag(lang.code)
            LanguageUiModel(
                code = lang.code,
                displayName = locale.getDisplayLanguage(defaultLocale).replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(defaultLocale) else it.toString()
                }
            )
        }

        // The default option always comes first, so an empty input still yields one entry.
        return listOf(defaultOption) + languageOptions
    }

    private fun setContextSummaryLanguage(code: String?) {
        // Read from the cached state, so the event reports what the UI last held; with no
        // collector this may be the initial default.
        val previousLanguage = state.value.contextSummaryLanguage
        analyticsCapture(
            "context_summary_language_changed",
            mapOf(
                "language_code" to code,
                "previous_language" to previousLanguage
            )
        )
        // The write is asynchronous; state changes only after the repository flow emits the new
        // value.
        viewModelScope.launch {
            appSettingsRepository.setContextSummaryLanguage(code)
        }
    }

    private fun setFinalSummaryLanguage(code: String?) {
        val previousLanguage = state.value.finalSummaryLanguage
        analyticsCapture(
            "final_summary_language_changed",
            mapOf(
                "language_code" to code,
                "previous_language" to previousLanguage
            )
        )
        viewModelScope.launch {
            appSettingsRepository.setFinalSummaryLanguage(code)
        }
    }

    private fun loadSupportedLanguages() {
        viewModelScope.launch {
            // The error flag is reset before the request, so a retry hides an earlier error while
            // it runs.
            _isLoading.value = true
            _hasError.value = false

            when (val result = languageRepository.getSupportedLanguages()) {
                is Resource.Success -> {
                    _supportedLanguages.value = result.data
                    _hasError.value = false
                }
                is Resource.Error -> {
                    // An error leaves the picker with only the default option.
                    _supportedLanguages.value = emptyList()
                    _hasError.value = true
                }
                // A Loading result keeps the current list and flags.
                Resource.Loading -> {}
            }

            // Cleared after whichever branch ran, on success and error alike.
            _isLoading.value = false
        }
    }

    private fun toggleKeywordNotifications(enabled: Boolean) {
        analyticsCapture("keyword_notifications_toggled", mapOf("enabled" to enabled))
        viewModelScope.launch {
            appSettingsRepository.setKeywordNotificationsEnabled(enabled)
        }
    }

    private fun toggleKeywordSound(enabled: Boolean) {
        analyticsCapture("keyword_sound_toggled", mapOf("enabled" to enabled))
        viewModelScope.launch {
            appSettingsRepository.setKeywordSoundEnabled(enabled)
        }
    }

    private fun toggleTelemetry(enabled: Boolean) {
        // Sent past the opt-out check, so the event is captured even when telemetry is being disabled
        PostHogService.captureBypassingOptOut(
            "settings_telemetry_toggled",
            mapOf("enabled" to enabled)
        )
        // Written after the bypassing capture, so the toggle event is sent for either value.
        viewModelScope.launch {
            appSettingsRepository.setTelemetryEnabled(enabled)
        }
    }
}
