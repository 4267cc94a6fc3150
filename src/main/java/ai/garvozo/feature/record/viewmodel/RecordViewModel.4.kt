package ai.garvozo.feature.record.viewmodel

import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.PlanType
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.usage.canAfford
import ai.garvozo.telemetry.analyticsCapture
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.premium_required_cloud
import garvozo.composeapp.generated.resources.snackbar_insufficient_ai_credits

class RecordViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    internal val system = Session()

    private var currentSessionId: String? = null

    private var partialSummaryJob: Job? = null

    private var sessionBalanceLimitSeconds: Int? = null

    /**
     * Only the transcription mode is restored from settings here; every other field starts from
     * RecordState's defaults.
     */
    internal val _state = MutableStateFlow(
        RecordState(
            transcriptionMode = appSettingsRepository.getTranscriptionMode(),
        )
    )


    /**
     * Single entry point for UI intents. Premium-gated enables return early when the user is not
     * premium, without changing state.
     */
    fun dispatch(intent: RecordIntent) {
        when (intent) {
            is RecordIntent.SetAudioSource -> {
                val newSource = intent.source
                // Switching to the mic turns realtime off; keyword search and partial
                // summaries depend on realtime and follow it.
                val newRealtime = if (newSource == AudioSource.Mic) false else _state.value.realtimeEnabled
                val newKeyword  = if (newRealtime) _state.value.keywordSearchEnabled else false
                val newPartialSummaries = if (newRealtime) _state.value.partialSummariesEnabled else false
                // Read before the state is overwritten, so the analytics flag below is true only
                // when realtime was on and the switch to Mic turned it off.
                val prevRealtime = _state.value.realtimeEnabled
                _state.value = _state.value.copy(
                    audioSource = newSource,
                    realtimeEnabled = newRealtime,
                    keywordSearchEnabled = newKeyword,
                    partialSummariesEnabled = newPartialSummaries,
                )
                // keyword_search_disabled is true whenever realtime ends up off, even if keyword
                // search was already off.
                analyticsCapture(
                    "audio_source_changed", mapOf(
                        "new_source" to newSource.name,
                        "realtime_disabled_as_side_effect" to (prevRealtime && !newRealtime),
                        "keyword_search_disabled" to !newRealtime,
                    )
                )
            }
            is RecordIntent.ToggleRealtime -> {
                // Realtime is premium-only.
                if (intent.enabled && !_state.value.isPremium) return

                // Disabling realtime also disables keyword search and partial summaries.
                val newKeyword = if (intent.enabled) _state.value.keywordSearchEnabled else false
                val newPartialSummaries = if (intent.enabled) _state.value.partialSummariesEnabled else false
                _state.value = _state.value.copy(
                    realtimeEnabled = intent.enabled,
                    keywordSearchEnabled = newKeyword,
                    partialSummariesEnabled = newPartialSummaries,
                )
                analyticsCapture(
                    "realtime_toggled", mapOf(
                        "enabled" to intent.enabled,
                        "is_premium" to _state.value.isPremium,
                    )
                )
            }
            is RecordIntent.ToggleKeywordSearch -> {
                if (intent.enabled && !_state.value.isPremium) return
                _state.value = _state.value.copy(
                    keywordSearchEnabled = intent.enabled,
                )
                analyticsCapture(
                    "keyword_search_toggled", mapOf(
                        "enabled" to intent.enabled,
                        "realtime_prerequisite_met" to _state.value.realtimeEnabled,
                    )
                )
            }
            is RecordIntent.TogglePartialSummaries -> {
                // Partial summaries are premium-only.
                if (intent.enabled && !_state.value.isPremium) return

                // Enabling requires enough credits for a partial summary (4 credits by default).
                if (intent.enabled) {
                    // Falls back to 4 credits when the cost map has no PARTIAL_SUMMARY entry.
                    val partialCost = _state.value.featureCosts["PARTIAL_SUMMARY"] ?: 4
                    // A missing balance counts as 0 credits, so enabling fails while the balance
                    // is unknown, unless credits are unlimited.
                    val available = _state.value.creditsAvailable ?: 0
                    if (!canAfford(available, partialCost, _state.value.isUnlimitedCredits)) {
                        // Stores partialSummariesEnabled as false and returns before the timer
                        // wiring below, so a running session never gets a timer it can't pay for.
                        _state.value = _state.value.copy(
                            pendingSnackbar = SnackbarMessage.Res(Res.string.snackbar_insufficient_ai_credits),
                            partialSummariesEnabled = false,
                        )
                        analyticsCapture(
                            "partial_summaries_toggled", mapOf(
                                "enabled" to false,
                                "can_afford" to false,
                                "partial_cost_credits" to partialCost,
                            )
                        )
                        return
                    }
                }

                _state.value = _state.value.copy(
                    partialSummariesEnabled = intent.enabled,
                )
                analyticsCapture(
                    "partial_summaries_toggled", mapOf(
                        "enabled" to intent.enabled,
                        "can_afford" to true,
                    )
                )

                // Wire/cancel the timer immediately if the session is already running
                if (currentSessionId != null) {
                    if (intent.enabled) {
                        startPartialSummaryTimer()
                    } else {
                        partialSummaryJob?.cancel()
                        partialSummaryJob = null
                    }
                }
            }
            is RecordIntent.RequestManualPartial -> {
                // Manual partials need a running session; without one the request does nothing.
                val sid = currentSessionId ?: return
                // A generation already in flight swallows the request, with no snackbar.
                if (_state.value.isGeneratingPartial) {
                    return
                }

                // Rate-limit manual refreshes to one every 30 seconds
                val now = System.currentTimeMillis()
                // A null timestamp means no partial has been generated yet, so the first manual
                // request is never rate-limited.
                val last = _state.value.lastPartialGeneratedAtMs
                if (last != null) {
                    val elapsed = now - last
                    if (elapsed < 30_000L) {
                        // Integer division truncates, so adding 1 rounds the wait up and never
                        // shows 0s. With elapsed 12_500 ms, (17_500 / 1000) + 1 = 18; with elapsed
                        // 29_999 ms the message says 1s.
                        val remainingSec =
                            ((30_000L - elapsed) / 1000).toInt() + 1
                        _state.update {
                            it.copy(
                                pendingSnackbar = SnackbarMessage.Str("Aguarde ${remainingSec}s antes de atualizar de novo")
                            )
                        }
                        return
                    }
                }

                // The timer is only touched when automatic partials are on; the manual generation
                // below runs either way.
                if (_state.value.partialSummariesEnabled) {
                    startPartialSummaryTimer()
                }
                viewModelScope.launch {
                    generatePartialSummary(isManual = true)
                }
            }
            is RecordIntent.ToggleSummary -> {
                if (intent.enabled && !_state.value.isPremium) return
                _state.value = _state.value.copy(summaryEnabled = intent.enabled)
                analyticsCapture(
                    "summary_toggled", mapOf(
                        "enabled" to intent.enabled,
                        "is_premium" to _state.value.isPremium,
                    )
                )
            }
            is RecordIntent.Start -> {
                // Stale finalize banner — a new session means the previous close no
                // longer needs surfacing.
                if (_state.value.autoFinalizedReason != null) {
                    // Cleared before the snapshot below, so the state that is read afterwards no
                    // longer carries the old banner.
                    _state.update {
                        it.copy(
                            autoFinalizedReason = null,
                            autoFinalizedDurationSeconds = null,
                        )
                    }
                }
                val s = _state.value
                analyticsCapture(
                    "recording_started", mapOf(
                        "transcription_mode" to s.transcriptionMode.name,
                        "has_realtime" to s.realtimeEnabled,
                        "has_keyword_search" to s.keywordSearchEnabled,
                        "has_partial_summaries" to s.partialSummariesEnabled,
                        "has_summary" to s.summaryEnabled,
                        "audio_source" to s.audioSource.name,
                        "selected_local_model" to s.selectedLocalModel.id,
                        "keywords_count" to intent.keywords.size,
                        "is_premium" to s.isPremium,
                        "session_balance_limit_seconds" to sessionBalanceLimitSeconds,
                    )
                )
                start(intent.keywords)
            }
            is RecordIntent.Stop -> {
                stopAll()
            }
            is RecordIntent.DismissAutoFinalizedBanner -> {
                // Both values are read before they are cleared, so the event reports what was
                // dismissed.
                val reason = _state.value.autoFinalizedReason
                val seconds = _state.value.autoFinalizedDurationSeconds
                _state.update {
                    it.copy(
                        autoFinalizedReason = null,
                        autoFinalizedDurationSeconds = null,
                    )
                }
                analyticsCapture(
                    "auto_finalized_banner_dismissed", mapOf(
                        "reason" to reason,
                        "duration_seconds" to seconds,
                    )
                )
            }
            is RecordIntent.OpenDetailsWindow -> {
                _state.value = _state.value.copy(detailsWindowRequested = true)
                analyticsCapture("details_window_opened")
            }
            is RecordIntent.CloseDetailsWindow -> {
                _state.value = _state.value.copy(detailsWindowRequested = false)
            }
            is RecordIntent.ClearSnackbar -> {
                // Replaces the pending snackbar with the intent's message rather than only
                // clearing it; SetTranscriptionMode uses this to post its premium notice.
                _state.value = _state.value.copy(pendingSnackbar = intent.message)
            }
            is RecordIntent.SetMicDevice -> {
                _state.value = _state.value.copy(selectedMicDeviceId = intent.deviceId)
                analyticsCapture(
                    "mic_device_changed", mapOf(
                        "device_id" to intent.deviceId,
                    )
                )
            }
            is RecordIntent.SetSystemDevice -> {
                _state.value = _state.value.copy(selectedSystemDeviceId = intent.deviceId)
                analyticsCapture(
                    "system_device_changed", mapOf(
                        "device_id" to intent.deviceId,
                    )
                )
            }
            is RecordIntent.SetDontShowAudioWarning -> {
                viewModelScope.launch {
                    appSettingsRepository.setDontShowAudioWarning(intent.dontShow)
                }
            }
            is RecordIntent.SetDontShowMacDndWarning -> {
                viewModelScope.launch {
                    appSettingsRepository.setDontShowMacDndWarning(intent.dontShow)
                }
            }
            is RecordIntent.SetRecordingConsentDontAskAgain -> {
                viewModelScope.launch {
                    appSettingsRepository.setRecordingConsentDontAskAgain(intent.dontAsk)
                }
            }
            is RecordIntent.UpdateSpeakerName -> {
                // toMutableMap gives a new map, so the map held by the previous state is never
                // mutated. A blank name removes the override instead of storing an empty label.
                val current = _state.value.speakerOverrides.toMutableMap()
                if (intent.name.isBlank()) {
                    current.remove(intent.speakerId)
                } else {
                    current[intent.speakerId] = intent.name
                }
                _state.value = _state.value.copy(speakerOverrides = current)

                // Persist live if recording
                if (system.streamer != null && _state.value.isRecording) {
                    viewModelScope.launch(Dispatchers.IO) {
                        // The streamer is read again inside the coroutine, so if it has become
                        // null by then the save is skipped.
                        system.streamer?.saveSpeakerOverrides(current)
                    }
                }
            }
            is RecordIntent.OpenMacSettings -> {
                try {
                    // Opens the macOS notifications settings pane through the `open` command; a
                    // failure is only printed and leaves the state untouched.
                    val url = "x-apple.systempreferences:com.apple.preference.notifications"
                    java.lang.Runtime.getRuntime().exec(arrayOf("open", url))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is RecordIntent.SetTranscriptionMode -> {
                // Cloud transcription is premium-only.
                if (intent.mode == TranscriptionMode.Cloud && !_state.value.isPremium) {
                    // Non-premium users get a snackbar and the mode stays unchanged; the other
                    // premium gates in this method return without any feedback.
                    dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.premium_required_cloud)))
                    return
                }
                _state.update { it.copy(transcriptionMode = intent.mode) }
                analyticsCapture(
                    "transcription_mode_changed", mapOf(
                        "new_mode" to intent.mode.name,
                        "is_premium" to _state.value.isPremium,
                    )
                )
                viewModelScope.launch {
                    // Only whether the mode is Local is persisted; Cloud is stored as false.
                    appSettingsRepository.setLocalProcessingEnabled(intent.mode == TranscriptionMode.Local)
                }
            }
            RecordIntent.RefreshUsage -> {
                viewModelScope.launch {
                    val account = authRepository.getAccountInfo()
                    if (account != null) {
                        // Only PRO and MAX count as premium; every other plan is treated as free.
                        val isPremium = account.plan == PlanType.PRO || account.plan == PlanType.MAX
                        // One atomic update. A non-premium plan turns every premium toggle off and
                        // forces Local mode; a premium plan keeps the current values and turns
                        // nothing on.
                        _state.update { s ->
                            // Non-premium plans drop premium-only toggles back to default.
                            val summary = if (isPremium) s.summaryEnabled else false
                            val realtime = if (isPremium) s.realtimeEnabled else false
                            val keyword = if (isPremium) s.keywordSearchEnabled else false
                            val partial = if (isPremium) s.partialSummariesEnabled else false
                            s.copy(
                                isPremium = isPremium,
                                accountLoaded = true,
                                summaryEnabled = summary,
                                realtimeEnabled = realtime,
                                keywordSearchEnabled = keyword,
                                partialSummariesEnabled = partial,
                                transcriptionMode = if (isPremium) s.transcriptionMode else TranscriptionMode.Local,
                            ).applyCreditFields(account)
                        }
                    } else {
                        // A null account still marks the account as loaded, but leaves isPremium
                        // and the toggles unchanged.
                        _state.update {
                            it.copy(
                                accountLoaded = true,
                            )
                        }
                    }
                }
            }
        }
    }

}
