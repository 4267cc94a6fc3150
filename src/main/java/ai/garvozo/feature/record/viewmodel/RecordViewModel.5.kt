package ai.garvozo.feature.record.viewmodel

import ai.garvozo.feature.record.service.RecordingActivityRegistry
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.usage.canAfford
import ai.garvozo.notification.NotificationSoundPlayer
import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.analyticsCapture
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.capture_lost_notif_message_mic
import garvozo.composeapp.generated.resources.capture_lost_notif_message_system
import garvozo.composeapp.generated.resources.capture_lost_notif_title
import garvozo.composeapp.generated.resources.recording_balance_warning_five_minutes
import garvozo.composeapp.generated.resources.recording_balance_warning_two_minutes_urgent
import garvozo.composeapp.generated.resources.recording_stopped_due_to_balance
import garvozo.composeapp.generated.resources.snackbar_insufficient_cloud_credits
import garvozo.composeapp.generated.resources.snackbar_local_summary_no_credits
import org.jetbrains.compose.resources.getString

class RecordViewModel : ViewModel() {
    private val _state = MutableStateFlow(RecordState())

    private val mic: Session = Session()
    private val system: Session = Session()

    private var currentSessionId: String? = null

    private var timerJob: Job? = null
    private var startedAtMs: Long = 0L
    private var sessionBalanceLimitSeconds: Int? = null
    private var hasWarnedBalanceFiveMinutes: Boolean = false
    private var hasWarnedBalanceTwoMinutes: Boolean = false
    private var hasStoppedByBalanceLimit: Boolean = false
    private var hasHandledCaptureDeath: Boolean = false

    private val notificationSoundPlayer: NotificationSoundPlayer = NotificationSoundPlayer()

    private fun start(keywords: List<String>) {
        if (_state.value.isRecording) return

        // Pre-check de créditos antes de arrancar la grabación: costo por minuto en cloud
        // (stream o batch), o el resumen completo en local. Si los costos del backend aún
        // no cargaron, se usan valores por defecto.
        val s = _state.value
        // The first matching branch sets the required credits. Cloud realtime is checked against
        // the stream rate and Cloud batch against the batch rate. Local with summary is checked
        // against the summary base cost. Local without summary needs none and skips the check.
        val requiredCredits = when {
            s.transcriptionMode == TranscriptionMode.Cloud && s.realtimeEnabled -> s.featureCosts["STREAM_PER_MINUTE"] ?: 13
            s.transcriptionMode == TranscriptionMode.Cloud -> s.featureCosts["BATCH_PER_MINUTE"] ?: 8
            s.summaryEnabled -> s.featureCosts["FULL_SUMMARY_BASE"] ?: 16
            else -> 0
        }
        
        if (requiredCredits > 0) {
            // An unknown balance is passed to canAfford as zero remaining.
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
        hasWarnedBalanceFiveMinutes = false
        hasWarnedBalanceTwoMinutes = false
        hasStoppedByBalanceLimit = false
        hasHandledCaptureDeath = false

        startedAtMs = System.currentTimeMillis()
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
        _state.value =
            _state.value.copy(
                isRecording = true,
                elapsedMs = 0L,
                micLines = emptyList(),
                systemLines = emptyList(),
                isTranscribing = false,
                speakerNames = emptyMap(),
                partialSummaries = emptyList(),
                isGeneratingPartialSummary = false,
                startedAtMs = startedAtMs,
                isStopping = false,
                micWords = emptyList(),
                systemWords = emptyList(),
            )
        // Each start gets a fresh session id, even if the previous one was never cleared.
        currentSessionId = UUID.randomUUID().toString()

        startTimer()
        startPartialSummaryTimer()
        RecordingActivityRegistry.setActive(true)

        val src = _state.value.audioSource
        if (src == AudioSource.Mic || src == AudioSource.Both) {
            // Source index 0 is the microphone and gets no keywords. Index 1 is system audio and
            // receives the caller's keywords.
            startSource(0, mic, emptyList(), _state.value.selectedMicDeviceId, startedAtMs)
        }
        if (src == AudioSource.System || src == AudioSource.Both) {
            startSource(1, system, keywords, _state.value.selectedSystemDeviceId, startedAtMs)
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                // Elapsed time is taken from the wall clock rather than counted ticks, so time
                // spent outside delay does not add drift.
                val elapsedMs = System.currentTimeMillis() - startedAtMs
                val elapsedSeconds = (elapsedMs / 1000L).toInt()
                val remainingBalanceSeconds = sessionBalanceLimitSeconds?.minus(elapsedSeconds)
                var shouldWarnFiveMinutes = false
                var shouldWarnTwoMinutes = false
                var shouldStopByBalanceLimit = false

                if (remainingBalanceSeconds != null) {
                    // The windows do not overlap, and each warning fires at most once per session.
                    // If the limit starts below 121 seconds, the five-minute warning never fires.
                    // A limit of 0 stops on the first tick.
                    if (!hasWarnedBalanceFiveMinutes && remainingBalanceSeconds in 121..300) {
                        hasWarnedBalanceFiveMinutes = true
                        shouldWarnFiveMinutes = true
                    }
                    if (!hasWarnedBalanceTwoMinutes && remainingBalanceSeconds in 1..120) {
                        hasWarnedBalanceTwoMinutes = true
                        shouldWarnTwoMinutes = true
                    }
                    // Stopping is guarded by its own flag. The return ends this timer loop, so no
                    // tick runs after stopAll.
                    if (!hasStoppedByBalanceLimit && remainingBalanceSeconds <= 0) {
                        hasStoppedByBalanceLimit = true
                        shouldStopByBalanceLimit = true
                    }
                }

                // Elapsed time is published before any warning or stop runs, so the state reflects
                // the tick that triggered it.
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
                if (shouldStopByBalanceLimit) {
                    sendBalanceSystemNotification(
                        messageRes = Res.string.recording_stopped_due_to_balance,
                    )
                    notificationSoundPlayer.playRecordingStopped()
                    stopAll()
                    return@launch
                }

                delay(1000)
            }
        }
    }

    /**
     * Null means no balance limit. This applies outside Cloud mode and when the credit balance is
     * unknown. Unlimited accounts, or a non-positive rate, fall back to the plan cap, which may
     * itself be null.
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

        // For example, 100 credits at 8 per minute gives 100 * 60 / 8 = 750 seconds. Integer
        // division rounds down, and a negative balance becomes 0.
        val secondsByCredits = ((creditsAvailable * 60) / costPerMinute).coerceAtLeast(0)
        // A missing plan cap leaves the credit-based limit as the only bound.
        val secondsByPlan = state.planMaxSessionSeconds ?: Int.MAX_VALUE
        return minOf(secondsByCredits, secondsByPlan)
    }

    private fun onCaptureProcessDied(
        sourceLabel: String,
        cause: Throwable,
    ) {
        // Only the first capture death per session is handled. A second source dying afterwards
        // does not repeat the analytics, notification, sound or stopAll. start resets the flag.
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
        // getString suspends, so the system notification text is resolved in a coroutine. The
        // snackbar only stores the resource and does not wait.
        viewModelScope.launch {
            val title = getString(Res.string.capture_lost_notif_title)
            val message = getString(
                if (sourceLabel == "mic") {
                    Res.string.capture_lost_notif_message_mic
                } else {
                    Res.string.capture_lost_notif_message_system
                }
            )
            RecordingCaptureDiedNotifier.show(title = title, message = message)
        }
        // Sound and stopAll run right away and do not wait for the notification coroutine.
        notificationSoundPlayer.playRecordingStopped()
        stopAll()
    }
}
