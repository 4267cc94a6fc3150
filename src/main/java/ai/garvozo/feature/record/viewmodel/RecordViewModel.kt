/*
 * Drives the recording screen: one state flow holds the UI's state, dispatch turns intents into
 * state changes, and two Session holders run the microphone and system captures. A start checks
 * credits and the local model, then each capture job reads audio chunks, forwards them over a
 * streaming connection and feeds the amplitude bars, while one timer counts elapsed time against a
 * credit-based limit and another requests partial summaries. stopAll tears down both sessions,
 * routes the recorded files to local processing or the upload queue, and in cloud mode polls the
 * credit balance. The session id and warning flags are shared by these paths: start sets them
 * before capture begins and stopAll clears them.
 */
package ai.garvozo.feature.record.viewmodel

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.audio.AudioCapture
import ai.garvozo.audio.AudioDevice
import ai.garvozo.audio.CaptureHandle
import ai.garvozo.audio.CaptureStreamClosedException
import ai.garvozo.audio.StreamInfo
import ai.garvozo.audiocapture.AudioDeviceType
import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.PlanType
import ai.garvozo.auth.UserAccountDto
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.service.RecordingActivityRegistry
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.usage.canAfford
import ai.garvozo.net.WsClient
import ai.garvozo.notification.DesktopNotificationManager
import ai.garvozo.notification.NotificationSoundPlayer
import ai.garvozo.service.CpuIncompatibilitySignal
import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.TelemetryService
import ai.garvozo.telemetry.analyticsCapture
import ai.garvozo.util.StorageUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.status.SessionStatus
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_name
import garvozo.composeapp.generated.resources.capture_lost_notif_message_mic
import garvozo.composeapp.generated.resources.capture_lost_notif_message_system
import garvozo.composeapp.generated.resources.error_capture_start
import garvozo.composeapp.generated.resources.error_stream_info_unavailable
import garvozo.composeapp.generated.resources.error_websocket
import garvozo.composeapp.generated.resources.premium_required_cloud
import garvozo.composeapp.generated.resources.recording_balance_warning_five_minutes
import garvozo.composeapp.generated.resources.recording_balance_warning_two_minutes_urgent
import garvozo.composeapp.generated.resources.recording_stopped_due_to_balance
import garvozo.composeapp.generated.resources.snackbar_insufficient_ai_credits
import garvozo.composeapp.generated.resources.snackbar_insufficient_cloud_credits
import garvozo.composeapp.generated.resources.snackbar_local_summary_no_credits
import garvozo.composeapp.generated.resources.snackbar_max_concurrent_sessions
import garvozo.composeapp.generated.resources.snackbar_partial_failed
import garvozo.composeapp.generated.resources.snackbar_partial_no_new_content
import garvozo.composeapp.generated.resources.snackbar_quota_exceeded
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

/** Cap on the in-memory transcript lines the Record screen renders. */
internal const val DISPLAY_TRANSCRIPT_CAP = 200

/** Upper bound on the pending-partial draft before an auto-flush. */
internal const val PENDING_PARTIAL_SAFETY_CAP = 2000

/**
 * Minimum gap between manual partial-summary requests, measured from lastPartialGeneratedAtMs,
 * which only a successful summary sets.
 */
private const val MANUAL_PARTIAL_COOLDOWN_MS = 30_000L

/**
 * Pause between device-list refreshes in the idle polling loop, so a device plugged in while idle
 * shows up within about ten seconds.
 */
private const val DEVICE_POLL_INTERVAL_MS = 10_000L

/** Device polling runs only while idle, never during a recording session. */
fun shouldPollDevices(isRecording: Boolean): Boolean = !isRecording

/**
 * Pure error-handling policy for an error received while a session is active.
 *
 * Quota / MAX_CONCURRENT_SESSIONS short-circuit before anything else.
 */
fun classifyWsError(
    msg: String,
    transcriptionMode: TranscriptionMode,
    uploadSystemAtEnd: Boolean,
    hasAutoFinalizedReason: Boolean,
): WsErrorAction = when {
    // The checks run in this order, so a quota or session-cap message wins over every later
    // condition; for example "QUOTA_EXCEEDED" in local mode still yields QUOTA_EXCEEDED, not
    // NON_FATAL.
    msg == "QUOTA_EXCEEDED" -> WsErrorAction.QUOTA_EXCEEDED
    msg == "MAX_CONCURRENT_SESSIONS" -> WsErrorAction.MAX_CONCURRENT_SESSIONS
    // Only the exact text "WebSocket closed" is suppressed, and only while an auto-finalize reason
    // is set; any other message after auto-finalize falls through to the mode checks below.
    hasAutoFinalizedReason && msg == "WebSocket closed" -> WsErrorAction.SUPPRESS_AUTO_FINALIZED
    // Local mode treats any remaining message as non-fatal; e.g. Local with "timeout" gives
    // NON_FATAL, while Cloud with a live stream gives FATAL.
    transcriptionMode == TranscriptionMode.Local -> WsErrorAction.NON_FATAL
    // The caller passes this flag per source, true only for the system stream that uploads at end,
    // so a cloud mic stream with the same message still ends up FATAL.
    uploadSystemAtEnd -> WsErrorAction.NON_FATAL
    else -> WsErrorAction.FATAL
}


/** Copies the account's credit, plan and estimate fields into the state. */
internal fun RecordState.applyCreditFields(account: UserAccountDto): RecordState {
    val c = account.credits
    val e = account.estimates
    // A plan maximum of zero or below becomes null, which calculateSessionBalanceLimitSeconds
    // reads as no plan cap (Int.MAX_VALUE).
    val planMaxSec = account.planDefinition.maxSessionSeconds
        .takeIf { it > 0 }
    // Per-feature credit cost, keyed by feature id.
    val costs = account.featureCosts.associate { it.id to it.creditCost }
    // The copy keeps every non-credit field of the receiver; the costs map, built with associate,
    // keeps the last cost when a feature id repeats.
    return copy(
        creditsAvailable = c.available,
        creditsLimit = c.limit,
        creditsConsumed = c.consumed,
        isUnlimitedCredits = c.isUnlimited,
        featureCosts = costs,
        planMaxSessionSeconds = planMaxSec,
        streamEstimateMinutes = e.streamMinutesRemaining,
        batchEstimateMinutes = e.batchMinutesRemaining,
        docsEstimateRemaining = e.docsRemaining,
        summariesEstimateRemaining = e.summariesRemaining,
    )
}

/**
 * Owns the recording lifecycle for the screen; telemetryService is optional, and when it is null
 * the stream is opened without a telemetry device id.
 */
class RecordViewModel(
        private val appSettingsRepository: AppSettingsRepository,
        internal val historyRepository: HistoryRepository,
        private val localProcessingManager: LocalProcessingManager,
        private val authRepository: AuthRepository,
        private val systemAudioUploadQueue: SystemAudioUploadQueue,
        private val telemetryService: TelemetryService? = null
) : ViewModel() {

    /**
     * The initial mode comes from the settings repository; RefreshUsage later forces Local for
     * non-premium accounts.
     */
    internal val _state = MutableStateFlow(
        RecordState(
            transcriptionMode = appSettingsRepository.getTranscriptionMode(),
        )
    )
    /**
     * Read-only view for the UI; every write goes through _state, mostly as a copy of the current
     * value.
     */
    val state: StateFlow<RecordState> = _state.asStateFlow()

    // Core State
    private val mic = Session(
        label = "mic"
    )

    /**
     * The label doubles as the file-name suffix (session_<id>_system.ogg) and as the key for
     * system-only behaviour such as keywords, diarization and live transcripts.
     */
    internal val system = Session(
        label = "system"
    )

    /**
     * Set to a fresh UUID by start and cleared by stopAll; it names the recording files and gates
     * partial summaries, manual refreshes and speaker-name persistence, so null means no session
     * is running.
     */
    private var currentSessionId: String? = null
    private var timerJob: Job? = null
    /**
     * Wall-clock start of the session; the timer derives elapsedMs from it and it is passed to
     * each stream as the recording start time.
     */
    private var startedAtMs: Long = 0L
    private var partialSummaryJob: Job? = null
    /**
     * Audio end time of the last chunk sent for a partial summary; reset to zero at start and at
     * stop.
     */
    private var lastPartialEndAudioMs: Long = 0L

    /**
     * Built with the display cap and the pending-partial cap; the realtime transcript callback
     * feeds it, the state's transcripts come from displaySegments(), and generatePartialSummary
     * drains its pending chunk.
     */
    private val liveTranscriptAccumulator = LiveTranscriptAccumulator(
        DISPLAY_TRANSCRIPT_CAP,
        PENDING_PARTIAL_SAFETY_CAP,
    )

    /**
     * Seconds the current session may run, from calculateSessionBalanceLimitSeconds; null means no
     * limit and the timer skips all balance checks.
     */
    private var sessionBalanceLimitSeconds: Int? = null
    /**
     * These three one-shot flags make each warning and the automatic stop fire once per session;
     * start and stopAll reset them.
     */
    private var hasWarnedBalanceFiveMinutes = false
    private var hasWarnedBalanceTwoMinutes = false
    private var hasStoppedByBalanceLimit = false
    /**
     * Reset only in start, so only the first capture death in a session is handled even when both
     * sources die.
     */
    private var hasHandledCaptureDeath = false
    /**
     * Automatic partial-summary interval, 15 minutes until the repository value (in seconds)
     * replaces it in init; e.g. 600 from the repository becomes 600,000 ms.
     */
    private var partialIntervalMs = 900_000L
    internal val desktopNotificationManager = DesktopNotificationManager()
    private val notificationSoundPlayer = NotificationSoundPlayer()

    /**
     * Starts the first device scan, the settings observers and the OS check at once; the
     * coroutines below run for the life of the view model's scope.
     */
    init {
        fetchDevices()
        observeSettings()
        checkSystem()
        
        viewModelScope.launch {
            // Each auth session status emission goes to SessionStatusCollector, which is given
            // this view model.
            authRepository.sessionStatus.collect(SessionStatusCollector(this@RecordViewModel))
        }
        
        viewModelScope.launch {
            // Every accountInfo emission triggers RefreshUsage, which reads the account again
            // through getAccountInfo and rebuilds the premium and credit fields.
            authRepository.accountInfo.collect {
                dispatch(RecordIntent.RefreshUsage)
            }
        }
        
        viewModelScope.launch {
            // An initial RefreshUsage runs here as well, before the partial-summary interval is
            // read.
            dispatch(RecordIntent.RefreshUsage)
            val res = historyRepository.getPartialSummaryInterval()
            if (res is Resource.Success) {
                // The repository value is in seconds; on an error the 900,000 ms default stays and
                // partialIntervalSeconds keeps its previous value.
                partialIntervalMs = res.data * 1000L
                _state.update { it.copy(partialIntervalSeconds = res.data) }
            }
            // Device polling starts only once the summary interval has been loaded
            startDevicePolling()
        }
    }

    private fun checkSystem() {
        // A missing os.name becomes an empty string, so isSystemMac is false.
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        // Substring match on the lowercased name, so any os.name containing "mac" counts.
        val isMac = os.contains("mac")
        _state.update { it.copy(isSystemMac = isMac) }
    }

    private fun startDevicePolling() {
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled; each pass re-reads isRecording, so polling
            // pauses during a recording and resumes after it without restarting the loop.
            while (isActive) {
                if (shouldPollDevices(_state.value.isRecording)) {
                    fetchDevices()
                }
                delay(DEVICE_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Mirrors each settings flow into the state, one coroutine per flow; writes made through the
     * repository setters in dispatch come back into the state through these collectors.
     */
    private fun observeSettings() {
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
            // CpuIncompatibleCollector is given this view model and handles each detected signal.
            CpuIncompatibilitySignal.detected.collect(CpuIncompatibleCollector(this@RecordViewModel))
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
            // Runs on every emission of either flow: the selected model is republished, and when
            // local processing is off the device list is fetched again.
            combine(
                appSettingsRepository.isLocalProcessingEnabled(),
                appSettingsRepository.selectedWhisperModel,
            ) { enabled, model -> enabled to model }.collect { (enabled, model) ->
                _state.update { it.copy(
                    selectedLocalModel = whisperModelFor(model),
                ) }
                if (!enabled) fetchDevices()
            }
        }
        viewModelScope.launch {
            // prevModel holds the model that last led to a device fetch; the first emission
            // fetches only when local processing is enabled, later ones only when the model
            // differs and processing is enabled.
            var prevModel: String? = null
            var initialized = false
            appSettingsRepository.selectedWhisperModel.collect { model ->
                _state.update { it.copy(selectedLocalModel = whisperModelFor(model)) }
                if (!initialized) {
                    initialized = true
                    val isEnabled = appSettingsRepository.isLocalProcessingEnabled().first()
                    // return@collect ends only this emission; the collector stays active for the
                    // next model value, and prevModel is left unchanged.
                    if (!isEnabled) return@collect
                } else {
                    // Solo si cambió el modelo
                    if (prevModel == model) return@collect
                    val isEnabled = appSettingsRepository.isLocalProcessingEnabled().first()
                    if (!isEnabled) return@collect
                }
                // prevModel is updated only on emissions that pass the checks, so a model seen
                // while processing was disabled still counts as a change later.
                prevModel = model
                fetchDevices()
            }
        }
    }

    /**
     * The stored model setting as a model: looked up by id, then enum name, then file name; with no
     * match, the first model reported available, and Base if none is.
     */
    private fun whisperModelFor(value: String?): WhisperLocalService.WhisperModel =
        value?.let {
            // Example: a stored value that matches no id, enum name or file name falls through all
            // three lookups and resolves like null, to the first available model or Base.
            WhisperLocalService.WhisperModel.fromId(it)
                ?: WhisperLocalService.WhisperModel.entries.firstOrNull { m -> m.name == it }
                ?: WhisperLocalService.WhisperModel.fromFileName(it)
        }
            ?: WhisperLocalService.WhisperModel.entries.firstOrNull { m -> WhisperLocalService.isModelAvailable(m) }
            ?: WhisperLocalService.WhisperModel.Base

    // Lists the audio devices, each list led by a "default" entry, and publishes them when they changed.
    internal fun fetchDevices() {
        // Launched so callers never wait; calls from polling and from the settings observers can
        // overlap, and each publishes only if its lists differ from the current state.
        viewModelScope.launch {
            // The engine lists them in a subprocess, off the UI thread.
            withContext(Dispatchers.IO) { AudioCapture.listDevices() }.onSuccess { devices ->
                val defaultMic = AudioDevice("default", "Default", AudioDeviceType.UNKNOWN)
                // UNKNOWN-typed devices join the microphone list, and both lists start with the
                // same synthetic "default" entry, which startSource turns into a null device id.
                val mics = listOf(defaultMic) + devices.filter { it.type == AudioDeviceType.MICROPHONE || it.type == AudioDeviceType.UNKNOWN }
                val sys = listOf(defaultMic) + devices.filter { it.type == AudioDeviceType.SYSTEM }
                val currentMics = _state.value.availableMicrophones
                val currentSys = _state.value.availableSystemDevices
                // Publishing only on a change keeps the ten-second poll from rewriting identical
                // lists; the selected ids are filled with "default" only while still null, so an
                // earlier choice is kept even if that device is gone.
                if (mics != currentMics || sys != currentSys) {
                    _state.update { it.copy(
                        availableMicrophones = mics,
                        availableSystemDevices = sys,
                        selectedMicDeviceId = it.selectedMicDeviceId ?: "default",
                        selectedSystemDeviceId = it.selectedSystemDeviceId ?: "default",
                    ) }
                }
            }.onFailure { e ->
                println("[RecordVM] Failed to list audio devices: ${e.message}")
            }
        }
    }

    /**
     * Single entry point for UI intents; it runs synchronously on the caller's thread and hands
     * repository and network work to viewModelScope.
     */
    fun dispatch(intent: RecordIntent) {
        when (intent) {
            is RecordIntent.SetAudioSource -> {
                val newSource = intent.source
                // Switching to the mic turns realtime off; keyword search and partial
                // summaries depend on realtime and follow it.
                val newRealtime = if (newSource == AudioSource.Mic) false else _state.value.realtimeEnabled
                // Example: switching to Mic with realtime, keywords and partials on turns all
                // three off; switching to System keeps realtime as it was and keeps the other two
                // only if realtime is on.
                val newKeyword  = if (newRealtime) _state.value.keywordSearchEnabled else false
                val newPartialSummaries = if (newRealtime) _state.value.partialSummariesEnabled else false
                val prevRealtime = _state.value.realtimeEnabled
                _state.value = _state.value.copy(
                    audioSource = newSource,
                    realtimeEnabled = newRealtime,
                    keywordSearchEnabled = newKeyword,
                    partialSummariesEnabled = newPartialSummaries,
                )
                // realtime_disabled_as_side_effect is true only when realtime was on and this
                // switch turned it off.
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
                // Turning realtime off is always allowed and also clears the two dependent
                // toggles; enabling keeps their previous values.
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
                // Only enabling needs premium; realtime_prerequisite_met records whether realtime
                // was on at that moment.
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
                    // A missing balance is passed to canAfford as 0, together with the cost and
                    // the unlimited flag.
                    val partialCost = _state.value.featureCosts["PARTIAL_SUMMARY"] ?: 4
                    val available = _state.value.creditsAvailable ?: 0
                    if (!canAfford(available, partialCost, _state.value.isUnlimitedCredits)) {
                        // On a failed check the toggle is forced off and a snackbar is shown; the
                        // toggle event is still sent, with can_afford false.
                        _state.value = _state.value.copy(
                            snackbarMessage = SnackbarMessage.Res(Res.string.snackbar_insufficient_ai_credits),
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
                    // Enabling mid-session restarts the timer, so the first automatic partial
                    // comes one full interval from now; disabling cancels it outright.
                    if (intent.enabled) {
                        startPartialSummaryTimer()
                    } else {
                        partialSummaryJob?.cancel()
                        partialSummaryJob = null
                    }
                }
            }
            is RecordIntent.RequestManualPartial -> {
                // A manual refresh needs a running session and no partial summary already in
                // progress.
                val sid = currentSessionId ?: return
                if (_state.value.isGeneratingPartial) {
                    return
                }

                // Rate-limit manual refreshes to one every 30 seconds
                val now = System.currentTimeMillis()
                // lastPartialGeneratedAtMs is set only on a successful summary, so failed or empty
                // attempts do not start the cooldown.
                val last = _state.value.lastPartialGeneratedAtMs
                if (last != null) {
                    val elapsed = now - last
                    if (elapsed < MANUAL_PARTIAL_COOLDOWN_MS) {
                        // Rounds up to whole seconds: 12,000 ms since the last summary leaves
                        // 18,000 ms, shown as 18 + 1 = 19 s; 29,500 ms elapsed shows 1 s.
                        val remainingSec =
                            ((MANUAL_PARTIAL_COOLDOWN_MS - elapsed) / 1000).toInt() + 1
                        _state.update {
                            it.copy(
                                snackbarMessage = SnackbarMessage.Str("Aguarde ${remainingSec}s antes de atualizar de novo")
                            )
                        }
                        return
                    }
                }

                // Restarting the timer while automatic partials are on pushes the next automatic
                // run a full interval past this manual one.
                if (_state.value.partialSummariesEnabled) {
                    startPartialSummaryTimer()
                }
                viewModelScope.launch {
                    // Runs as manual, so the toggle check is skipped and empty or failed results
                    // produce snackbars.
                    generatePartialSummary(isManual = true)
                }
            }
            is RecordIntent.ToggleSummary -> {
                // Turning the final summary off is always allowed; enabling needs premium.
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
                    // While a reason is set, classifyWsError suppresses "WebSocket closed" errors,
                    // so clearing it keeps a real close in the new session from being hidden.
                    _state.update {
                        it.copy(
                            autoFinalizedReason = null,
                            autoFinalizedDurationSeconds = null,
                        )
                    }
                }
                val s = _state.value
                // The balance limit in this event comes from the same state start reads; the event
                // is sent even if start then refuses to record.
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
                        "session_balance_limit_seconds" to calculateSessionBalanceLimitSeconds(s),
                    )
                )
                // start returns early without recording when already recording or when a pre-check
                // fails, after recording_started was already captured.
                start(intent.keywords)
            }
            is RecordIntent.Stop -> {
                // Stop runs stopAll even when no session is active; then the file routing and stop
                // analytics are skipped because currentSessionId is null.
                stopAll()
            }
            is RecordIntent.DismissAutoFinalizedBanner -> {
                // Read before clearing so the dismiss event can report them.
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
                _state.value = _state.value.copy(showDetailsWindow = true)
                analyticsCapture("details_window_opened")
            }
            is RecordIntent.CloseDetailsWindow -> {
                _state.value = _state.value.copy(showDetailsWindow = false)
            }
            is RecordIntent.ClearSnackbar -> {
                // The snackbar is set to whatever message the intent carries; SetTranscriptionMode
                // uses this to show the premium notice.
                _state.value = _state.value.copy(snackbarMessage = intent.message)
            }
            is RecordIntent.SetMicDevice -> {
                // Only the selection changes; a running capture keeps its device until the next
                // start, since startSource receives the id only when it starts.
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
                // The state is not changed here; the stored flag comes back through the matching
                // observeSettings collector.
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
                // Works on a copy of the overrides: a blank name removes the speaker's entry, any
                // other name replaces it.
                val current = _state.value.speakerOverrides.toMutableMap()
                if (intent.name.isBlank()) {
                    current.remove(intent.speakerId)
                } else {
                    current[intent.speakerId] = intent.name
                }
                _state.value = _state.value.copy(speakerOverrides = current)

                // Persist live if recording
                if (system.streamer != null && _state.value.isRecording) {
                    // Sent live only while a system stream is open during recording; otherwise the
                    // overrides wait until stopAll persists them under the session id.
                    viewModelScope.launch(Dispatchers.IO) {
                        sendSpeakerUpdate(current)
                    }
                }
            }
            is RecordIntent.OpenMacSettings -> {
                // Runs the `open` command with a system-preferences location for notification
                // settings; a failure to start it is only printed.
                try {
                    val url = "x-apple.systempreferences:com.apple.preference.notifications"
                    java.lang.Runtime.getRuntime().exec(arrayOf("open", url))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is RecordIntent.SetTranscriptionMode -> {
                // Cloud transcription is premium-only.
                if (intent.mode == TranscriptionMode.Cloud && !_state.value.isPremium) {
                    // The premium notice is shown through ClearSnackbar, which writes the given
                    // message to the state, and the mode stays unchanged.
                    dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.premium_required_cloud)))
                    return
                }
                // The state changes at once; the stored setting follows asynchronously below.
                _state.update { it.copy(transcriptionMode = intent.mode) }
                analyticsCapture(
                    "transcription_mode_changed", mapOf(
                        "new_mode" to intent.mode.name,
                        "is_premium" to _state.value.isPremium,
                    )
                )
                viewModelScope.launch {
                    // Stored as the local-processing flag, which the combine collector in
                    // observeSettings also reads; switching away from Local turns it off and
                    // triggers a device fetch there.
                    appSettingsRepository.setLocalProcessingEnabled(intent.mode == TranscriptionMode.Local)
                }
            }
            RecordIntent.RefreshUsage -> {
                viewModelScope.launch {
                    // A null account only marks the account loaded and leaves earlier credit
                    // fields as they were.
                    val account = authRepository.getAccountInfo()
                    if (account != null) {
                        // Only PRO and MAX count as premium; any other plan value is treated as
                        // free.
                        val isPremium = account.plan == PlanType.PRO || account.plan == PlanType.MAX
                        _state.update { s ->
                            // Non-premium plans drop premium-only toggles back to default.
                            val summary = if (isPremium) s.summaryEnabled else false
                            val realtime = if (isPremium) s.realtimeEnabled else false
                            val keyword = if (isPremium) s.keywordSearchEnabled else false
                            val partial = if (isPremium) s.partialSummariesEnabled else false
                            // For a free plan every premium toggle is turned off and the mode is
                            // forced to Local; applyCreditFields then overwrites the credit fields
                            // on the result.
                            s.copy(
                                isPremium = isPremium,
                                isAccountLoaded = true,
                                summaryEnabled = summary,
                                realtimeEnabled = realtime,
                                keywordSearchEnabled = keyword,
                                partialSummariesEnabled = partial,
                                transcriptionMode = if (isPremium) s.transcriptionMode else TranscriptionMode.Local,
                            ).applyCreditFields(account)
                        }
                    } else {
                        _state.update {
                            it.copy(
                                isAccountLoaded = true,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the pre-checks, resets per-session fields, publishes the recording state and only then
     * starts the captures, so the timers and streams see the new session id.
     */
    private fun start(keywords: List<String>) {
        // A second Start while recording is ignored.
        if (_state.value.isRecording) return

        // Pre-check de créditos antes de arrancar la grabación: costo por minuto en cloud
        // (stream o batch), o el resumen completo en local. Si los costos del backend aún
        // no cargaron, se usan valores por defecto.
        val s = _state.value
        // Example: Cloud with realtime and no backend cost needs 13 credits, Cloud batch needs 8,
        // Local with summary needs 16, and Local without summary needs 0 and skips the check
        // below.
        val requiredCredits = when {
            s.transcriptionMode == TranscriptionMode.Cloud && s.realtimeEnabled -> s.featureCosts["STREAM_PER_MINUTE"] ?: 13
            s.transcriptionMode == TranscriptionMode.Cloud -> s.featureCosts["BATCH_PER_MINUTE"] ?: 8
            s.summaryEnabled -> s.featureCosts["FULL_SUMMARY_BASE"] ?: 16
            else -> 0
        }
        
        if (requiredCredits > 0) {
            // An unknown balance is treated as 0 when calling canAfford.
            val remaining = s.creditsAvailable ?: 0
            val affordable = canAfford(remaining, requiredCredits, s.isUnlimitedCredits)
            if (!affordable) {
                _state.value = s.copy(
                    snackbarMessage = if (s.transcriptionMode == TranscriptionMode.Cloud) {
                        SnackbarMessage.Res(Res.string.snackbar_insufficient_cloud_credits)
                    } else {
                        SnackbarMessage.Res(Res.string.snackbar_local_summary_no_credits)
                    },
                )
                return
            }
        }

        // Pre-check del modelo local antes de arrancar cualquier captura.
        val willUseLocal = _state.value.transcriptionMode == TranscriptionMode.Local ||
            (_state.value.transcriptionMode == TranscriptionMode.Cloud &&
                _state.value.audioSource in setOf(AudioSource.Mic, AudioSource.Both))
        // Cloud recordings with the microphone also need the local model, since stopAll hands the
        // mic file to local processing; Cloud with System only skips this check.
        if (willUseLocal) {
            val modelId = _state.value.selectedLocalModel
            if (!WhisperLocalService.isModelAvailable(modelId)) {
                _state.value = _state.value.copy(
                    snackbarMessage = SnackbarMessage.Str("Model ${modelId.name} is missing or invalid. Please download it in Settings.")
                )
                return
            }
        }

        // Establecer límite de tiempo de sesión basado en créditos
        sessionBalanceLimitSeconds = calculateSessionBalanceLimitSeconds(_state.value)
        // Warning and stop flags are cleared so this session can warn again, and the capture-death
        // flag so a death in this session is handled.
        hasWarnedBalanceFiveMinutes = false
        hasWarnedBalanceTwoMinutes = false
        hasStoppedByBalanceLimit = false
        hasHandledCaptureDeath = false

        // Taken before the captures start and passed to both sources, so both streams share one
        // start time.
        startedAtMs = System.currentTimeMillis()
        // Clears the accumulator so no transcript text from the last session reaches this
        // session's partial summaries.
        resetPartialState()
        SentryService.breadcrumb(
            category = "record",
            message = "start",
            data = mapOf(
                "mode" to _state.value.transcriptionMode.name,
                "realtime" to _state.value.realtimeEnabled,
                "wantSummary" to _state.value.summaryEnabled,
                "keywords" to keywords.size,
                "localModel" to _state.value.selectedLocalModel.id,
            ),
        )
        // Per-session lists are emptied and isStopping cleared; speakerOverrides are not touched
        // here but reset by stopAll.
        _state.value =
            _state.value.copy(
                isRecording = true,
                elapsedMs = 0L,
                transcripts = emptyList(),
                detections = emptyList(),
                amplitudes = emptyList(),
                micAmplitudes = emptyList(),
                partialSummaries = emptyList(),
                isGeneratingPartial = false,
                isStopping = false,
            )
        // The id is set after isRecording is published and before the timers start; startSource
        // uses it to build the file names.
        currentSessionId = UUID.randomUUID().toString()

        startTimer()
        // Started for every session; with partial summaries off, each automatic run returns
        // without work.
        startPartialSummaryTimer()
        // Marks a recording as active in the registry; stopAll clears it first thing.
        RecordingActivityRegistry.setActive(true)

        val src = _state.value.audioSource
        // Source index 0 is the microphone and 1 the system audio; the index also decides which
        // amplitude list a session feeds.
        if (src == AudioSource.Mic || src == AudioSource.Both) {
            startSource(0, mic, emptyList(), _state.value.selectedMicDeviceId, startedAtMs)
        }
        // The isRecording check skips the system capture when the mic capture failed to start,
        // because that failure sets isRecording to false and calls stopAll.
        if ((src == AudioSource.System || src == AudioSource.Both) && _state.value.isRecording) {
            startSource(1, system, keywords, _state.value.selectedSystemDeviceId, startedAtMs)
        }
    }

    /**
     * Restarts the one-second ticker, which updates elapsedMs and applies the balance thresholds,
     * each guarded by a one-shot flag.
     */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                // Elapsed time comes from the wall clock, not from counting ticks, so a late tick
                // does not skew it.
                val elapsedMs = System.currentTimeMillis() - startedAtMs
                val elapsedSeconds = (elapsedMs / 1000L).toInt()
                // Null when the session has no balance limit, which skips all three checks below.
                val remainingBalanceSeconds = sessionBalanceLimitSeconds?.minus(elapsedSeconds)
                var shouldWarnFiveMinutes = false
                var shouldWarnTwoMinutes = false
                var shouldStopByBalanceLimit = false

                if (remainingBalanceSeconds != null) {
                    // Worked example: a 461 s limit gives 300 s left at 161 s elapsed (five-minute
                    // warning), 120 s at 341 s (two-minute warning) and 0 at 461 s (stop). A
                    // session that starts with under 121 s left never gets the five-minute
                    // warning.
                    if (!hasWarnedBalanceFiveMinutes && remainingBalanceSeconds in 121..300) {
                        hasWarnedBalanceFiveMinutes = true
                        shouldWarnFiveMinutes = true
                    }
                    if (!hasWarnedBalanceTwoMinutes && remainingBalanceSeconds in 1..120) {
                        hasWarnedBalanceTwoMinutes = true
                        shouldWarnTwoMinutes = true
                    }
                    // At zero or below the session stops; the flag keeps this from firing twice if
                    // the loop runs again.
                    if (!hasStoppedByBalanceLimit && remainingBalanceSeconds <= 0) {
                        hasStoppedByBalanceLimit = true
                        shouldStopByBalanceLimit = true
                    }
                }

                // elapsedMs is published before any notification, so the UI shows the final time
                // even when this tick stops the session.
                _state.update { current ->
                    current.copy(
                        elapsedMs = elapsedMs,
                    )
                }
                if (shouldWarnFiveMinutes) {
                    analyticsCapture(
                        "balance_warning_5min",
                        mapOf("remaining_balance_seconds" to remainingBalanceSeconds),
                    )
                    // sendBalanceSystemNotification suspends, so the sound plays only after the
                    // notification was sent or failed.
                    sendBalanceSystemNotification(
                        messageRes = Res.string.recording_balance_warning_five_minutes,
                    )
                    notificationSoundPlayer.playBalanceWarning5Min()
                }
                if (shouldWarnTwoMinutes) {
                    analyticsCapture(
                        "balance_warning_2min",
                        mapOf("remaining_balance_seconds" to remainingBalanceSeconds),
                    )
                    sendBalanceSystemNotification(
                        messageRes = Res.string.recording_balance_warning_two_minutes_urgent,
                        isUrgent = true
                    )
                    notificationSoundPlayer.playBalanceWarning2Min()
                }
                // stopAll cancels this timer job from inside it, so the coroutine returns right
                // away instead of reaching the delay.
                if (shouldStopByBalanceLimit) {
                    sendBalanceSystemNotification(
                        messageRes = Res.string.recording_stopped_due_to_balance,
                    )
                    notificationSoundPlayer.playRecordingStopped()
                    stopAll()
                    return@launch
                }

                // One-second tick, so a threshold can be crossed up to a second late.
                delay(1000)
            }
        }
    }

    /**
     * Only cloud sessions with a known balance get a limit. Example: 100 credits at the default 13
     * per minute give 6000 / 13 = 461 s by integer division, and with a 3600 s plan cap the limit
     * is min(461, 3600) = 461 s. Unlimited credits or a zero cost fall back to the plan cap, which
     * may be null for no limit.
     */
    private fun calculateSessionBalanceLimitSeconds(state: RecordState): Int? {
        if (state.transcriptionMode != TranscriptionMode.Cloud) return null
        val creditsAvailable = state.creditsAvailable ?: return null
        if (state.isUnlimitedCredits) return state.planMaxSessionSeconds

        val costPerMinute = if (state.realtimeEnabled) {
            state.featureCosts["STREAM_PER_MINUTE"] ?: 13
        } else {
            state.featureCosts["BATCH_PER_MINUTE"] ?: 8
        }
        if (costPerMinute <= 0) return state.planMaxSessionSeconds

        // Credits are turned into seconds before dividing so partial minutes count; the floor at 0
        // covers a negative balance.
        val secondsByCredits = ((creditsAvailable * 60) / costPerMinute).coerceAtLeast(0)
        val secondsByPlan = state.planMaxSessionSeconds ?: Int.MAX_VALUE
        return minOf(secondsByCredits, secondsByPlan)
    }

    /**
     * Handles a capture process that died mid-session: reports it once, shows a source-specific
     * snackbar and notification, and stops the whole recording, not just the failed source.
     */
    private fun onCaptureProcessDied(
        sourceLabel: String,
        cause: Throwable,
    ) {
        // A second source dying, or a repeat call, does nothing once the first death is handled.
        if (hasHandledCaptureDeath) return
        hasHandledCaptureDeath = true
        println("[RecordVM] Capture subprocess for '$sourceLabel' died: ${cause.message}")
        analyticsCapture(
            "recording_failed",
            captureDeathAnalyticsProps(
                _state.value.transcriptionMode.name,
                sourceLabel,
                cause,
            ),
        )
        // Any label other than "mic" gets the system message.
        val snackMsgRes = if (sourceLabel == "mic") {
            Res.string.capture_lost_notif_message_mic
        } else {
            Res.string.capture_lost_notif_message_system
        }
        _state.update { current ->
            current.copy(
                snackbarMessage = SnackbarMessage.Res(snackMsgRes),
            )
        }
        // CaptureLostNotifier runs on viewModelScope, so it keeps going after stopAll cancels the
        // capture job that called this.
        viewModelScope.launch {
            CaptureLostNotifier(sourceLabel, this@RecordViewModel).send()
        }
        notificationSoundPlayer.playRecordingStopped()
        // Called from the dying session's own job: stopAll cancels that job, and the caller breaks
        // out of its read loop right after.
        stopAll()
    }

    // Sends a balance notification to the desktop system, titled with the app name
    // and carrying the localized message; failures are only printed.
    internal suspend fun sendBalanceSystemNotification(messageRes: StringResource, isUrgent: Boolean = false) {
        // Both strings are resolved with the suspend getString, so this needs a coroutine; any
        // exception is only printed, so a failed notification does not end the timer loop.
        try {
            val title = getString(Res.string.app_name)
            val message = getString(messageRes)

            // Nothing is shown where notifications are unsupported; urgent messages stay 10 s,
            // others 5 s.
            if (desktopNotificationManager.isSupported()) {
                val timeoutMs = if (isUrgent) 10000L else 5000L
                desktopNotificationManager.sendNotification(title, message, timeoutMs)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts one capture and launches its job; on a start failure it shows the error, records
     * analytics and stops everything, otherwise the job waits for the stream format, opens the
     * stream and reads chunks until cancelled or the capture dies.
     */
    private fun startSource(source: Int, session: Session, keywords: List<String>, deviceId: String?, startTimeMs: Long?): Unit {
        // The "default" device id (or an empty one) is passed as null so the capture layer picks the default device.
        val actualDeviceId = if (deviceId == "default" || deviceId.isNullOrEmpty()) null else deviceId

        // File names must match the ones stopAll looks for: with a session id the file is
        // session_<id>_<label>.ogg.
        val dir = StorageUtils.recordingsDir
        val filename = if (currentSessionId != null) {
            "session_${currentSessionId}_${session.label}.ogg"
        } else {
            "rec_${System.currentTimeMillis()}_${session.label}.ogg"
        }
        val outPath = File(dir, filename).absolutePath
        // Source 0 captures the microphone and 1 the system audio; a null device id leaves the
        // choice to the capture layer.
        val startResult = AudioCapture.startCapture(source, actualDeviceId, outPath)
        // The error message is shown as raw text when present, else a generic string; isRecording
        // goes false before stopAll, so start skips the remaining source.
        val info = startResult.getOrElse { error ->
            val msg = error.message?.let { SnackbarMessage.Str(it) }
                ?: SnackbarMessage.Res(Res.string.error_capture_start)
            _state.value = _state.value.copy(isRecording = false, snackbarMessage = msg)
            analyticsCapture(
                "recording_failed",
                mapOf(
                    "transcription_mode" to _state.value.transcriptionMode.name,
                    "phase" to "audio_capture_start",
                    "error_class" to (error::class.simpleName ?: "Unknown"),
                    "error_detail" to error.message?.takeLast(600),
                ),
            )
            stopAll()
            return
        }
        session.handle = info
        
        session.job = viewModelScope.launch {
            var streamInfo: StreamInfo? = null
            // Polls the capture for its stream format: a reading counts only with a positive
            // sample rate and channel count, and the 10 ms wait is skipped on valid readings; with
            // no valid reading in 200 passes (about 2 s) streamInfo stays null.
            repeat(200) {
                AudioCapture.getStreamInfo(info).getOrNull()?.let {
                    if (it.sampleRate > 0 && it.channels > 0) {
                        streamInfo = it
                        return@repeat
                    }
                }
                kotlinx.coroutines.delay(10)
            }
            val streamMeta = streamInfo
            // Without a format only this session is stopped; the other source and the timer keep
            // running.
            if (streamMeta == null) {
                _state.value = _state.value.copy(
                    snackbarMessage = SnackbarMessage.Res(Res.string.error_stream_info_unavailable),
                )
                stopSession(session)
                return@launch
            }

            // Falls back to a new random id when currentSessionId is already null, so the stream
            // still gets a task id.
            val sid = currentSessionId ?: UUID.randomUUID().toString()
            // Realtime requires cloud mode and only applies to the system source.
            val isRealtimeActive = _state.value.realtimeEnabled &&
                _state.value.transcriptionMode == TranscriptionMode.Cloud &&
                session.label == "system"
            // Keywords are sent only when realtime is active on the system stream and keyword
            // search is on; otherwise the stream gets an empty list.
            val enableKeywordChunks = isRealtimeActive &&
                _state.value.keywordSearchEnabled &&
                session.label == "system"

            // Token, telemetry device id and workspace are each read with runCatching, so a
            // failure in any of them opens the stream without that value instead of stopping the
            // session.
            val authToken: String? = runCatching { authRepository.getAccessToken() }.getOrNull()
            val telemetryDeviceId: String? = telemetryService?.let {
                runCatching { it.currentDeviceIdIfEnabled() }.getOrNull()
            }
            // Read once at session start.
            val activeWorkspaceId: String? = runCatching {
                appSettingsRepository.activeWorkspaceId.firstOrNull()
            }.getOrNull()

            // Decide whether the system stream uploads at end instead of streaming live.
            val uploadSystemAtEnd = shouldUploadSystemAtEnd(
                mode = _state.value.transcriptionMode,
                audioSource = _state.value.audioSource,
                realtimeEnabled = _state.value.realtimeEnabled,
            )
            // Example: Cloud, Both, realtime off makes uploadSystemAtEnd true, so the system
            // session opens a stream marked upload-at-end and sends no chunks, and the mic session
            // opens no stream at all; its file goes to local processing in stopAll.
            val uploadSystemAtEndForThisSource = uploadSystemAtEnd && session.label == "system"
            // The mic source opens no stream when the system stream uploads at end.
            val uploadMicAtEndForThisSource = uploadSystemAtEnd && session.label == "mic"
            // Chunks are sent live unless this source is the system stream uploading at end.
            val streamLiveForThisSource = !uploadSystemAtEndForThisSource

            // When skipped, session.streamer stays null, so the read loop still runs for the
            // amplitude bars but sends nothing.
            if (!uploadMicAtEndForThisSource) {
                session.streamer = WsClient.openCaptureStream(
                    scope = this,
                    source = session.label,
                    sampleRate = streamMeta.sampleRate,
                    channels = streamMeta.channels,
                    taskId = sid,
                    keywordsForSession = if (enableKeywordChunks) keywords else emptyList(),
                    onKeyword = { keyword, phrase ->
                        if (session.label == "system") {
                            // A keyword is tagged with the speaker of the latest transcript line,
                            // or -1 when there is none yet.
                            val speakerId = _state.value.transcripts.lastOrNull()?.speakerId ?: -1
                            val cleanPhrase = phrase.trim()
                            val last = _state.value.detections.lastOrNull()
                            // Skip a repeat of the most recent detection.
                            if (last == null || last.keyword != keyword || last.phrase != cleanPhrase) {
                                // The list keeps the 100 most recent detections; a detection equal
                                // to the last one in keyword and trimmed phrase is dropped, but
                                // the same pair separated by another detection is kept.
                                val upd = (_state.value.detections + Detection(keyword, cleanPhrase, speakerId))
                                    .let { if (it.size > 100) it.takeLast(100) else it }
                                _state.value = _state.value.copy(detections = upd)
                            }
                        }
                    },
                    enableSummariesAndKeywords = if (_state.value.transcriptionMode == TranscriptionMode.Local) {
                        // Local mode never asks the stream for summaries or keywords; cloud mode
                        // follows the summary toggle.
                        false
                    } else {
                        _state.value.summaryEnabled
                    },
                    summaryLanguage = _state.value.finalSummaryLanguage ?: Locale.getDefault().toLanguageTag(),
                    enableDiarization = isRealtimeActive,
                    streamRealtime = if (_state.value.transcriptionMode == TranscriptionMode.Local) {
                        // Example: Local always streams realtime; Cloud streams realtime only with
                        // Mic or Both, so Cloud with System only gets false.
                        true
                    } else {
                        _state.value.transcriptionMode == TranscriptionMode.Cloud &&
                            _state.value.audioSource in setOf(AudioSource.Mic, AudioSource.Both)
                    },
                    transcriptionPresetId = if (_state.value.transcriptionMode == TranscriptionMode.Cloud) {
                        "cloud"
                    } else {
                        "local"
                    },
                    accessToken = authToken,
                    onServerError = { msg ->
                        when (classifyWsError(
                            msg = msg,
                            transcriptionMode = _state.value.transcriptionMode,
                            uploadSystemAtEnd = uploadSystemAtEndForThisSource,
                            hasAutoFinalizedReason = _state.value.autoFinalizedReason != null,
                        )) {
                            // The auto-finalize dialog is already showing, so the error is dropped.
                            WsErrorAction.SUPPRESS_AUTO_FINALIZED -> Unit
                            // Quota errors stop everything with a snackbar, a balance-stopped
                            // notification and the stop sound.
                            WsErrorAction.QUOTA_EXCEEDED -> {
                                analyticsCapture(
                                    "recording_failed",
                                    mapOf(
                                        "transcription_mode" to _state.value.transcriptionMode.name,
                                        "phase" to "websocket",
                                        "error_class" to "QUOTA_EXCEEDED",
                                    ),
                                )
                                _state.update {
                                    it.copy(snackbarMessage = SnackbarMessage.Res(Res.string.snackbar_quota_exceeded))
                                }
                                viewModelScope.launch { BalanceStoppedNotifier(this@RecordViewModel).send() }
                                notificationSoundPlayer.playRecordingStopped()
                                stopAll()
                            }
                            // A concurrent-session refusal stops everything with a snackbar but no
                            // notification or sound.
                            WsErrorAction.MAX_CONCURRENT_SESSIONS -> {
                                analyticsCapture(
                                    "recording_failed",
                                    mapOf(
                                        "transcription_mode" to _state.value.transcriptionMode.name,
                                        "phase" to "websocket",
                                        "error_class" to "MAX_CONCURRENT_SESSIONS",
                                    ),
                                )
                                _state.update {
                                    it.copy(snackbarMessage = SnackbarMessage.Res(Res.string.snackbar_max_concurrent_sessions))
                                }
                                stopAll()
                            }
                            WsErrorAction.NON_FATAL -> {
                                println(
                                    "[RecordVM] WS error non-fatal " +
                                        "(mode=${_state.value.transcriptionMode}, " +
                                        "uploadAtEnd=$uploadSystemAtEndForThisSource): $msg",
                                )
                                // Dropping the streamer ends live sending for this source only;
                                // the read loop keeps going and the finally block finds nothing to
                                // close.
                                session.streamer = null
                            }
                            // A blank message gets the generic websocket text; any other is shown
                            // verbatim.
                            WsErrorAction.FATAL -> {
                                analyticsCapture(
                                    "recording_failed",
                                    mapOf(
                                        "transcription_mode" to _state.value.transcriptionMode.name,
                                        "phase" to "websocket",
                                        "error_class" to
                                            if (msg.isBlank()) "websocket_unknown" else "websocket_error",
                                    ),
                                )
                                _state.value = _state.value.copy(
                                    snackbarMessage = if (msg.isBlank()) {
                                        SnackbarMessage.Res(Res.string.error_websocket)
                                    } else {
                                        SnackbarMessage.Str(msg)
                                    }
                                )
                                stopAll()
                            }
                        }
                    },
                    onTranscript = if (isRealtimeActive) {
                        { segs, isFinal ->
                            if (session.label == "system" && liveTranscriptAccumulator.onEvent(segs, isFinal)) {
                                // Only the system session updates the transcript list, and only
                                // when onEvent returns true, so events that change nothing publish
                                // no state.
                                _state.value = _state.value.copy(transcripts = liveTranscriptAccumulator.displaySegments())
                            }
                        }
                    } else {
                        null
                    },
                    onAutoFinalize = { reason, durationSeconds ->
                        _state.update {
                            // The reason is stored before stopAll, so the "WebSocket closed" error
                            // from the closing stream is classified SUPPRESS_AUTO_FINALIZED; Start
                            // clears it again.
                            it.copy(
                                autoFinalizedReason = reason,
                                autoFinalizedDurationSeconds = durationSeconds,
                            )
                        }
                        viewModelScope.launch { AutoFinalizeNotifier(this@RecordViewModel).send() }
                        stopAll()
                    },
                    recordingStartTimeMs = startTimeMs,
                    telemetryDeviceId = telemetryDeviceId,
                    workspaceId = activeWorkspaceId,
                    uploadAtEnd = uploadSystemAtEndForThisSource,
                )
            }
            // 64 KiB read buffer reused for every chunk; the stream is handed this array with the
            // byte count n, and the next read overwrites the same array.
            val buf = ByteArray(65536)
            var frameCount = 0L
            var lastAmpUpdate = 0L
            val myJob = this@launch
            try {
                // Runs until stopSession cancels the job or the capture reports it closed.
                while (myJob.isActive) {
                    val readRes = AudioCapture.readChunk(info, buf)
                    // Only CaptureStreamClosedException counts as a dead capture; any other read
                    // failure is taken as 0 bytes and retried after 5 ms.
                    val deadEx = readRes.exceptionOrNull() as? CaptureStreamClosedException
                    if (deadEx != null) {
                        // The capture process died; hand off to the recovery path
                        // and break to release the session.
                        onCaptureProcessDied(session.label, deadEx)
                        break
                    }
                    val n = readRes.getOrDefault(0)
                    if (n > 0) {
                        frameCount++
                        // Forward captured chunks to the WS unless this is the
                        // system stream that uploads at end. Send failures are ignored.
                        if (streamLiveForThisSource) {
                            try {
                                session.streamer?.send?.invoke(buf, n)
                            } catch (_: Throwable) {}
                        }
                    } else {
                        // An empty read waits 5 ms and skips the amplitude update.
                        kotlinx.coroutines.delay(5)
                        continue
                    }

                    // Compute per-session amplitude from captured audio (16-bit PCM)
                    val nowMs = System.currentTimeMillis()
                    // Amplitude is computed at most once per 40 ms from the current chunk only;
                    // chunks in between are sent but not measured.
                    if (nowMs - lastAmpUpdate > 40) { // ~25 updates/sec
                        lastAmpUpdate = nowMs
                        var sum = 0.0
                        var samples = 0
                        var i = 0
                        // Reads little-endian 16-bit samples: bytes 0x34, 0x12 form 0x1234 = 4660,
                        // and bytes 0x00, 0xFF form 0xFF00, which toShort turns into -256. An odd
                        // trailing byte is skipped.
                        while (i < n) {
                            if (i + 1 < n) {
                                val lo = (buf[i].toInt() and 0xFF)
                                val hi = buf[i + 1].toInt()
                                val sample = (hi shl 8) or lo
                                val signed = sample.toShort().toInt()
                                sum += (signed * signed).toDouble()
                                samples++
                            }
                            i += 2
                        }
                        if (samples > 0) {
                            // Worked example: an RMS of 3277 gives amp about 0.1, and sqrt(0.1) *
                            // 1.5 puts about 0.47 on the bars; full-scale audio reaches 1.5 and is
                            // clamped to 1.
                            val rms = kotlin.math.sqrt(sum / samples)
                            val amp = (rms / 32768.0).toFloat()
                            // Sqrt scaling + 1.5x boost so quiet audio fills the bars
                            val displayAmp = (kotlin.math.sqrt(amp) * 1.5f).coerceIn(0f, 1f)
                            // source 0 = mic
                            val isMic = source == 0
                            // In Both mode the mic feeds its own 30-value list; in every other
                            // case, including mic-only recording, the value goes to the main
                            // 60-value list.
                            _state.update { st ->
                                if (isMic && st.audioSource == AudioSource.Both) {
                                    val newList = (st.micAmplitudes + displayAmp).takeLast(30)
                                    st.copy(micAmplitudes = newList)
                                } else {
                                    val newList = (st.amplitudes + displayAmp).takeLast(60)
                                    st.copy(amplitudes = newList)
                                }
                            }
                        }
                    }
                }
            } finally {
                // The streamer is captured before the reference is cleared and closed in a
                // non-cancellable context. A failure during the close is ignored so the reference
                // below is always cleared.
                try { 
                    // stopSession clears the streamer before cancelling the job, so after a stop
                    // through stopSession this finds nothing and the stream is not stopped twice.
                    session.streamer?.let { st ->
                        withContext(NonCancellable) { StreamerStopper(st).stop() }
                    }
                } catch (_: Throwable) {}
                session.streamer = null
            }
        }
    }

    /**
     * Ends the recording: persists speaker names, stops both sessions and the timers, clears
     * session fields, then routes the saved files and resets the live state; later calls find
     * currentSessionId null and skip file routing.
     */
    fun stopAll() {
        RecordingActivityRegistry.setActive(false)

        // The id and overrides are read before currentSessionId is cleared below, because the
        // persisting coroutine runs later.
        val sid = currentSessionId
        val overrides = _state.value.speakerOverrides
        if (sid != null && overrides.isNotEmpty()) {
            viewModelScope.launch {
                persistSpeakerNames(overrides, sid)
            }
        }

        val recordingId = currentSessionId
        val lastElapsedMs = _state.value.elapsedMs
        // Duration comes from the last timer tick, so it can lag the real stop by up to a second;
        // e.g. 125,900 ms gives 125 s.
        val durationSeconds = (lastElapsedMs / 1000L).coerceAtLeast(0L)

        if (recordingId != null) {
            // stopped_by_balance is read here, before the flag is reset below.
            analyticsCapture(
                "recording_stopped",
                mapOf(
                    "duration_ms" to lastElapsedMs,
                    "duration_seconds" to durationSeconds,
                    "transcription_mode" to _state.value.transcriptionMode.name,
                    "was_cloud_mode" to (_state.value.transcriptionMode == TranscriptionMode.Cloud),
                    "transcript_segment_count" to _state.value.transcripts.size,
                    "speaker_overrides_count" to overrides.size,
                    "stopped_by_balance" to hasStoppedByBalanceLimit
                )
            )
        }

        // Each stream gets the duration when it is stopped; stopSession blocks up to 3 s per
        // stream.
        stopSession(mic, durationSeconds)
        stopSession(system, durationSeconds)

        timerJob?.cancel()
        timerJob = null
        partialSummaryJob?.cancel()
        partialSummaryJob = null
        currentSessionId = null
        // Clears the accumulator; the displayed transcripts and partial summaries remain in the
        // state.
        resetPartialState()
        sessionBalanceLimitSeconds = null
        hasWarnedBalanceFiveMinutes = false
        hasWarnedBalanceTwoMinutes = false
        hasStoppedByBalanceLimit = false

        if (recordingId != null) {
            val recordingsDir = StorageUtils.recordingsDir
            // These names must match the ones startSource builds from the same id and labels.
            val systemFile = File(recordingsDir, "session_${recordingId}_system.ogg")
            val micFile = File(recordingsDir, "session_${recordingId}_mic.ogg")

            val transcriptionMode = _state.value.transcriptionMode
            val source = _state.value.audioSource
            // Cloud recordings that include the mic are transcribed from the mic file through
            // local processing; the system side either streamed live or goes to the upload queue.
            val isCloudWithMic = transcriptionMode == TranscriptionMode.Cloud && source in setOf(AudioSource.Mic, AudioSource.Both)

            val uploadSystemAtEnd = shouldUploadSystemAtEnd(transcriptionMode, source, _state.value.realtimeEnabled)
            // A file counts only when it exists and is non-empty; the same test is applied to
            // every file below.
            val micExists = micFile.exists() && micFile.length() > 0L
            // With a mic recording in `Both` mode the system audio is not enqueued
            // here; it goes out after the mic has been transcribed locally (below).
            val shouldEnqueueSystemUpload = uploadSystemAtEnd &&
                (source == AudioSource.System || (source == AudioSource.Both && !micExists))
            // Example: Cloud, System, realtime off queues the non-empty system file for upload;
            // Cloud, Both, realtime off queues it here only when the mic file is missing or empty.
            if (shouldEnqueueSystemUpload && systemFile.exists() && systemFile.length() > 0L) {
                val lang = _state.value.finalSummaryLanguage ?: Locale.getDefault().toLanguageTag()
                systemAudioUploadQueue.enqueue(recordingId, lang)
            }

            val audioFile: File?
            val additionalFiles: List<File>

            // In cloud-with-mic mode only the mic file is processed; otherwise the system file is
            // preferred and the other non-empty file, if any, goes along as an extra file.
            if (isCloudWithMic) {
                audioFile = if (micFile.exists() && micFile.length() > 0) micFile else null
                additionalFiles = emptyList()
            } else {
                audioFile =
                    if (systemFile.exists() && systemFile.length() > 0) systemFile
                    else if (micFile.exists() && micFile.length() > 0) micFile
                    else null
                // Example: local mode with both files non-empty gives the system file as audioFile
                // and the mic file as the only extra; with only the mic file there are no extras.
                additionalFiles = listOfNotNull(
                    if (audioFile == systemFile && micFile.exists() && micFile.length() > 0) micFile else null,
                    if (audioFile == micFile && systemFile.exists() && systemFile.length() > 0) systemFile else null
                )
            }

            val shouldEnqueue = transcriptionMode == TranscriptionMode.Local || isCloudWithMic
            // True in Cloud, Both, realtime off with a non-empty mic file: the mic goes to local
            // transcription alone, without summary, flagged so the system upload follows
            // afterwards.
            val isMicPlusSystem = uploadSystemAtEnd && source == AudioSource.Both && micExists
            if (audioFile != null && shouldEnqueue) {
                if (isMicPlusSystem) {
                    println("[RecordVM] Cloud+Both upload-at-end: mic → local Whisper → system upload (session $recordingId)")
                    try {
                        localProcessingManager.enqueue(
                            sessionId = recordingId,
                            audioFile = audioFile,
                            wantSummary = false,
                            modelId = _state.value.selectedLocalModel.id,
                            summaryLanguage = _state.value.finalSummaryLanguage ?: java.util.Locale.getDefault().toLanguageTag(),
                            extraAudioFiles = emptyList(),
                            appendOnly = false,
                            triggerSummaryAfter = false,
                            systemUploadAtEnd = true,
                        )
                    } catch (e: Exception) {
                        println("[RecordVM] Failed to enqueue mic for upload-at-end: ${e.message}")
                    }
                } else {
                    // Cloud with Both and realtime on appends the mic transcript without a
                    // summary; in local mode the summary and the trigger follow the summary
                    // toggle, and cloud always sets triggerSummaryAfter.
                    val isAppendOnly = transcriptionMode == TranscriptionMode.Cloud && source == AudioSource.Both
                    val shouldTriggerSummary = if (isAppendOnly) false else _state.value.summaryEnabled
                    val shouldUploadAsAdditional = if (transcriptionMode == TranscriptionMode.Cloud) true else _state.value.summaryEnabled

                    println("[RecordVM] Enqueuing local audio for background processing: ${audioFile.name}${if (additionalFiles.isNotEmpty()) " + ${additionalFiles.map { it.name }}" else " (mode=$transcriptionMode source=$source appendOnly=$isAppendOnly)"}")
                    try {
                        localProcessingManager.enqueue(
                            sessionId = recordingId,
                            audioFile = audioFile,
                            wantSummary = shouldTriggerSummary,
                            modelId = _state.value.selectedLocalModel.id,
                            summaryLanguage = _state.value.finalSummaryLanguage ?: java.util.Locale.getDefault().toLanguageTag(),
                            extraAudioFiles = additionalFiles,
                            appendOnly = isAppendOnly,
                            triggerSummaryAfter = shouldUploadAsAdditional,
                        )
                    } catch (e: Exception) {
                        println("[RecordVM] Failed to enqueue: ${e.message}")
                    }
                }
            } else if (transcriptionMode == TranscriptionMode.Local || isCloudWithMic) {
                // Reached when processing was expected but no file qualified, e.g. a cloud mic
                // recording whose mic file is empty.
                println("[RecordVM] Error: OGG file not found for processing (Session $recordingId, mode=$transcriptionMode, source=$source)")
            }
        }

        // Read before the state reset below; in cloud mode it drives the isStopping wait and the
        // credit refresh.
        val wasCloud = _state.value.transcriptionMode == TranscriptionMode.Cloud

        SentryService.breadcrumb(
            category = "record",
            message = "stop",
            data = mapOf(
                "mode" to _state.value.transcriptionMode.name,
                "durationMs" to _state.value.elapsedMs
            )
        )

        // Reset the live-recording state; in cloud mode the UI keeps waiting
        // for the credit refresh below until isStopping is cleared.
        _state.value = _state.value.copy(
            isRecording = false,
            speakerOverrides = emptyMap(),
            amplitudes = emptyList(),
            micAmplitudes = emptyList(),
            isStopping = wasCloud
        )

        // The snapshot is the balance before the first refresh, so any backend change ends the
        // wait: e.g. 120 before and 95 after the first refresh ends it at once, and no change ends
        // it after 15 s.
        if (wasCloud) {
            viewModelScope.launch {
                val snapshotAvailable = authRepository.accountInfo.value?.credits?.available
                val started = System.currentTimeMillis()

                // Refresh the account until the credit balance changes,
                // waiting 500 ms between tries, for at most 15 s.
                val WAIT_MAX_MS = 15_000L
                while (isActive) {
                    try { authRepository.refreshAccountInfoAndAwait() } catch (_: Throwable) {}
                    val current = authRepository.accountInfo.value?.credits?.available
                    // Stops as soon as the balance differs from the snapshot in either direction
                    // or 15 s have passed; refresh errors are ignored and retried.
                    if (current != snapshotAvailable || System.currentTimeMillis() - started > WAIT_MAX_MS) break
                    delay(500)
                }
                // Cleared whatever the outcome, so the wait ends after roughly 15 s even if the
                // balance never changes.
                _state.update { it.copy(isStopping = false) }

                // Keep refreshing in the background every 4 s for one minute,
                // without blocking the UI.
                val BURST_MS = 60_000L
                val burstStart = System.currentTimeMillis()
                try {
                    // About 15 refreshes over a minute, 4 s apart; the first refresh error ends
                    // the burst, since the try wraps the whole loop.
                    while (isActive && System.currentTimeMillis() - burstStart < BURST_MS) {
                        delay(4_000)
                        authRepository.refreshAccountInfoAndAwait()
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Called at start and stop so partial-summary state does not carry over between sessions.
     */
    private fun resetPartialState() {
        lastPartialEndAudioMs = 0L
        liveTranscriptAccumulator.reset()
    }

    /**
     * Replaces any running timer; the first automatic summary comes one interval after the call,
     * e.g. 15 minutes with the default 900,000 ms.
     */
    private fun startPartialSummaryTimer() {
        partialSummaryJob?.cancel()
        partialSummaryJob = viewModelScope.launch {
            delay(partialIntervalMs)
            while (isActive) {
                generatePartialSummary()
                delay(partialIntervalMs)
            }
        }
    }

    /**
     * Drain the pending live transcript chunk and ask the repository for a
     * partial summary of it.
     *
     * Triggered two ways:
     *  - automatically by the timer (`isManual = false`, guards on the
     *    partialSummariesEnabled toggle and stays quiet when there's nothing
     *    to ship or the request fails)
     *  - manually (`isManual = true`, bypasses the toggle and surfaces
     *    snackbars for an empty chunk or a failure)
     */
    private suspend fun generatePartialSummary(isManual: Boolean = false) {
        if (!isManual && !_state.value.partialSummariesEnabled) return
        // With no session, both the manual and automatic paths return quietly.
        val sid = currentSessionId ?: return

        // The chunk is taken before the request, and nothing here hands it back to the accumulator
        // if the request fails.
        val chunk = liveTranscriptAccumulator.drainPendingForPartial()
        if (chunk.isEmpty()) {
            if (isManual) {
                // Surface "no new content" only for the manual path.
                _state.update {
                    it.copy(
                        snackbarMessage = SnackbarMessage.Res(
                            Res.string.snackbar_partial_no_new_content
                        )
                    )
                }
            }
            return
        }

        // Loading flag is cleared in `finally`, whatever the outcome.
        _state.update { it.copy(isGeneratingPartial = true) }

        try {
            val start = chunk.first().startTimeMs
            // A segment without an end time uses its start time; e.g. a last segment starting at
            // 61,000 ms with no end gives the range start..61,000.
            val end = chunk.last().let { it.endTimeMs ?: it.startTimeMs }
            // Recorded before the request, so it advances even when the request fails.
            lastPartialEndAudioMs = end

            val contextText = Companion.formatPartialSummaryChunk(chunk)

            // The request uses the context-summary language, not the final-summary language used
            // by the streams and local processing.
            when (
                val r = historyRepository.generatePartialSummary(
                    sid,
                    contextText,
                    start,
                    end,
                    _state.value.contextSummaryLanguage,
                )
            ) {
                is Resource.Success -> {
                    // Successful summaries are appended in order and start the manual cooldown.
                    _state.update {
                        it.copy(
                            lastPartialGeneratedAtMs = System.currentTimeMillis(),
                            partialSummaries = it.partialSummaries + r.data,
                        )
                    }
                    analyticsCapture(
                        "partial_summary_generated",
                        mapOf(
                            "session_id" to sid,
                            "chunk_segment_count" to chunk.size,
                            "audio_start_ms" to start,
                            "audio_end_ms" to end,
                            "language" to _state.value.contextSummaryLanguage,
                            "trigger" to if (isManual) "manual" else "auto",
                            "outcome" to "success",
                        ),
                    )
                }
                is Resource.Error -> {
                    println("[RecordVM] Partial summary failed for session=$sid (chunk=${chunk.size} segments, audioRange=$start..${end}ms, kind=${r.kind})")
                    when (r.kind) {
                        // On the automatic path this cancel hits the coroutine running this very
                        // call; the state update and analytics below do not suspend, so they still
                        // run, as does the finally block.
                        ErrorKind.QuotaExceeded -> {
                            // Out of quota: stop the timer and turn automatic partials off.
                            partialSummaryJob?.cancel()
                            partialSummaryJob = null
                            _state.update {
                                it.copy(
                                    partialSummariesEnabled = false,
                                    snackbarMessage = SnackbarMessage.Res(
                                        Res.string.snackbar_insufficient_ai_credits
                                    )
                                )
                            }
                        }
                        else -> {
                            // Other errors on the automatic path stay silent and the timer keeps
                            // running.
                            if (isManual) {
                                // Only surface failures for the manual path.
                                _state.update {
                                    it.copy(
                                        snackbarMessage = SnackbarMessage.Res(
                                            Res.string.snackbar_partial_failed
                                        )
                                    )
                                }
                            }
                        }
                    }
                    analyticsCapture(
                        "partial_summary_generated",
                        mapOf(
                            "session_id" to sid,
                            "chunk_segment_count" to chunk.size,
                            "audio_start_ms" to start,
                            "audio_end_ms" to end,
                            "trigger" to if (isManual) "manual" else "auto",
                            "outcome" to "failure",
                            "error_kind" to r.kind.name,
                        ),
                    )
                }
                is Resource.Loading -> Unit
            }
        } finally {
            // Runs on every exit, including cancellation of the calling job, so the loading state
            // does not stick.
            _state.update { it.copy(isGeneratingPartial = false) }
        }
    }

    /**
     * Tears down one capture: the stream first, then the job, then the native capture; every field
     * ends null so the same Session can serve the next start.
     */
    private fun stopSession(session: Session, durationSeconds: Long? = null) {
        // The reference is cleared before stopping, so the job's finally block, which runs once
        // the job is cancelled below, finds no streamer and does not stop it a second time.
        session.streamer?.also { streamer ->
            session.streamer = null
            // runBlocking holds the calling thread until the stop returns or stopStreamer's 3 s
            // timeout throws; the timeout is caught like any other error.
            try {
                // runBlocking bridges the suspend streamer stop to this synchronous teardown path.
                runBlocking { streamer.stopStreamer(durationSeconds) }
            } catch (_: Throwable) {
                // Swallow so teardown continues.
            }
        }
        session.job?.cancel()
        session.job = null
        // The capture handle is stopped last, after the stream has been closed and the job
        // cancelled.
        session.handle?.also { AudioCapture.stopCapture(it) }
        session.handle = null
    }

    /** One capture: its handle, running job and streamer, tagged with a label. */
    internal data class Session(
        var handle: CaptureHandle? = null,
        var job: Job? = null,
        var streamer: WsClient.Streamer? = null,
        val label: String,
    )

    companion object {
        // System audio is uploaded after the recording only in cloud mode when it was
        // captured and not already streamed in realtime.
        @JvmStatic
        internal fun shouldUploadSystemAtEnd(
            mode: TranscriptionMode,
            audioSource: AudioSource,
            realtimeEnabled: Boolean,
        ): Boolean =
            mode == TranscriptionMode.Cloud &&
                (audioSource == AudioSource.System || audioSource == AudioSource.Both) &&
                !realtimeEnabled

        /**
         * Example: segments (1, "hi") and (2, "ok") become "[Speaker 1] hi" and "[Speaker 2] ok"
         * on two lines; an empty list gives an empty string.
         */
        @JvmStatic
        internal fun formatPartialSummaryChunk(
            segments: List<TranscriptSegmentDto>,
        ): String =
            segments.joinToString("\n") { "[Speaker ${it.speakerId}] ${it.text}" }
    }
}
