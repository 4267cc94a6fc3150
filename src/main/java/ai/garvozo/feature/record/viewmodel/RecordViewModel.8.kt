package ai.garvozo.feature.record.viewmodel

import ai.garvozo.auth.AuthRepository
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.service.RecordingActivityRegistry
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.analyticsCapture
import ai.garvozo.util.StorageUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RecordViewModel(
    private val localProcessingManager: LocalProcessingManager,
    private val authRepository: AuthRepository,
    private val systemAudioUploadQueue: SystemAudioUploadQueue
) : ViewModel() {

    internal val _state = MutableStateFlow(RecordState())

    private val mic = Session()
    internal val system = Session()
    private var currentSessionId: String? = null
    private var timerJob: Job? = null
    private var partialSummaryJob: Job? = null
    private var sessionBalanceLimitSeconds: Int? = null
    private var hasWarnedBalanceFiveMinutes: Boolean = false
    private var hasWarnedBalanceTwoMinutes: Boolean = false
    private var hasStoppedByBalanceLimit: Boolean = false

    fun stopAll() {
        RecordingActivityRegistry.setActive(false)

        // The session id and overrides are read before the reset below, which nulls
        // currentSessionId and clears speakerOverrides in the state.
        val sid = currentSessionId
        val overrides = _state.value.speakerOverrides
        if (sid != null && overrides.isNotEmpty()) {
            viewModelScope.launch {
                stopAllOverrides(overrides, this@RecordViewModel, sid)
            }
        }

        // Captured before currentSessionId is nulled, so the file lookup and enqueue below still
        // know which recording ended.
        val recordingId = currentSessionId
        val lastElapsedMs = _state.value.elapsedMs
        // Whole seconds rounded down and never negative: 90_500 ms gives 90.
        val durationSeconds = (lastElapsedMs / 1000L).coerceAtLeast(0L)

        if (recordingId != null) {
            // Sent only when a session was running. It reads hasStoppedByBalanceLimit before the
            // flag is reset further down.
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

        stopSession(mic, durationSeconds)
        stopSession(system, durationSeconds)

        // Clear the per-session timers and balance flags so the next recording starts with no
        // limit and no warnings already given.
        timerJob?.cancel()
        timerJob = null
        partialSummaryJob?.cancel()
        partialSummaryJob = null
        currentSessionId = null
        resetPartialState()
        sessionBalanceLimitSeconds = null
        hasWarnedBalanceFiveMinutes = false
        hasWarnedBalanceTwoMinutes = false
        hasStoppedByBalanceLimit = false

        if (recordingId != null) {
            val recordingsDir = StorageUtils.recordingsDir
            val systemFile = File(recordingsDir, "session_${recordingId}_system.ogg")
            val micFile = File(recordingsDir, "session_${recordingId}_mic.ogg")

            // Mode and source still hold the values for this recording, because the state copy
            // further down leaves them unchanged.
            val transcriptionMode = _state.value.transcriptionMode
            val source = _state.value.audioSource
            val isCloudWithMic = transcriptionMode == TranscriptionMode.Cloud && source in setOf(AudioSource.Mic, AudioSource.Both)

            val uploadSystemAtEnd = shouldUploadSystemAtEnd(transcriptionMode, source, _state.value.realtimeEnabled)
            // An empty file counts as absent here and everywhere below.
            val micExists = micFile.exists() && micFile.length() > 0L
            // With a mic recording in `Both` mode the system audio is not enqueued
            // here; it goes out after the mic has been transcribed locally (below).
            val shouldEnqueueSystemUpload = uploadSystemAtEnd &&
                (source == AudioSource.System || (source == AudioSource.Both && !micExists))
            if (shouldEnqueueSystemUpload && systemFile.exists() && systemFile.length() > 0L) {
                // Falls back to the device locale tag, for example "en-US", when no summary
                // language was chosen.
                val lang = _state.value.finalSummaryLanguage ?: Locale.getDefault().toLanguageTag()
                systemAudioUploadQueue.enqueue(recordingId, lang)
            }

            val audioFile: File?
            val additionalFiles: List<File>

            if (isCloudWithMic) {
                // Cloud with a mic processes only the mic file locally; system audio is handled by
                // the upload queue or the Both branch.
                audioFile = if (micFile.exists() && micFile.length() > 0) micFile else null
                additionalFiles = emptyList()
            } else {
                // System audio is preferred as the main file. The other non-empty file, if any,
                // becomes the only additional file.
                audioFile =
                    if (systemFile.exists() && systemFile.length() > 0) systemFile
                    else if (micFile.exists() && micFile.length() > 0) micFile
                    else null
                additionalFiles = listOfNotNull(
                    if (audioFile == systemFile && micFile.exists() && micFile.length() > 0) micFile else null,
                    if (audioFile == micFile && systemFile.exists() && systemFile.length() > 0) systemFile else null
                )
            }

            val shouldEnqueue = transcriptionMode == TranscriptionMode.Local || isCloudWithMic
            // In cloud Both mode this holds only when the mic file exists, so audioFile is the mic
            // file and is processed alone.
            val isMicPlusSystem = uploadSystemAtEnd && source == AudioSource.Both && micExists
            if (audioFile != null && shouldEnqueue) {
                if (isMicPlusSystem) {
                    println("[RecordVM] Cloud+Both upload-at-end: mic → local Whisper → system upload (session $recordingId)")
                    try {
                        // No summary here, and the local recording is kept after success for the
                        // system upload that follows.
                        localProcessingManager.enqueue(
                            sessionId = recordingId,
                            audioFile = audioFile,
                            enableSummary = false,
                            selectedLocalModelId = _state.value.selectedLocalModel.id,
                            finalSummaryLanguage = _state.value.finalSummaryLanguage ?: java.util.Locale.getDefault().toLanguageTag(),
                            additionalFiles = emptyList(),
                            appendOnly = false,
                            triggerCloudSummaryAfterAppend = false,
                            persistLocalRecordingOnSuccess = true,
                        )
                    } catch (e: Exception) {
                        // Enqueue failures are only logged, so stopping still finishes and the
                        // state is reset.
                        println("[RecordVM] Failed to enqueue mic for upload-at-end: ${e.message}")
                    }
                } else {
                    // In cloud Both mode without a usable mic file, the results are appended and
                    // no summary is started directly.
                    val isAppendOnly = transcriptionMode == TranscriptionMode.Cloud && source == AudioSource.Both
                    val shouldTriggerSummary = if (isAppendOnly) false else _state.value.summaryEnabled
                    // Cloud mode always asks for the cloud summary after the append; local mode
                    // follows summaryEnabled.
                    val shouldUploadAsAdditional = if (transcriptionMode == TranscriptionMode.Cloud) true else _state.value.summaryEnabled

                    println("[RecordVM] Enqueuing local audio for background processing: ${audioFile.name}${if (additionalFiles.isNotEmpty()) " + ${additionalFiles.map { it.name }}" else " (mode=$transcriptionMode source=$source appendOnly=$isAppendOnly)"}")
                    try {
                        localProcessingManager.enqueue(
                            sessionId = recordingId,
                            audioFile = audioFile,
                            enableSummary = shouldTriggerSummary,
                            selectedLocalModelId = _state.value.selectedLocalModel.id,
                            finalSummaryLanguage = _state.value.finalSummaryLanguage ?: java.util.Locale.getDefault().toLanguageTag(),
                            additionalFiles = additionalFiles,
                            appendOnly = isAppendOnly,
                            triggerCloudSummaryAfterAppend = shouldUploadAsAdditional,
                        )
                    } catch (e: Exception) {
                        println("[RecordVM] Failed to enqueue: ${e.message}")
                    }
                }
            } else if (transcriptionMode == TranscriptionMode.Local || isCloudWithMic) {
                println("[RecordVM] Error: OGG file not found for processing (Session $recordingId, mode=$transcriptionMode, source=$source)")
            }
        }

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
        // for the credit refresh below until wasCloudModeBeforeRecord is cleared.
        _state.value = _state.value.copy(
            isRecording = false,
            isRealtimeStarting = false,
            speakerOverrides = emptyMap(),
            liveTexts = emptyList(),
            micWaveform = emptyList(),
            systemWaveform = emptyList(),
            wasCloudModeBeforeRecord = wasCloud
        )

        if (wasCloud) {
            viewModelScope.launch {
                // The balance from before stopping. Any change, including null to a value, ends
                // the wait.
                val snapshotAvailable = authRepository.accountInfo.value?.credits?.available
                val started = System.currentTimeMillis()

                // Refresh the account until the credit balance changes,
                // waiting 500 ms between tries, for at most 15 s.
                val WAIT_MAX_MS = 15_000L
                while (isActive) {
                    // Refresh errors are ignored, so the wait runs until the timeout.
                    try { authRepository.refreshAccountInfoAndAwait() } catch (_: Throwable) {}
                    val current = authRepository.accountInfo.value?.credits?.available
                    // Worst case is about 15.5 s plus the refresh time.
                    if (current != snapshotAvailable || System.currentTimeMillis() - started > WAIT_MAX_MS) break
                    delay(500)
                }
                // update() keeps changes made to the state by other coroutines while this one was
                // waiting.
                _state.update { it.copy(wasCloudModeBeforeRecord = false) }

                // Keep refreshing in the background every 4 s for one minute,
                // without blocking the UI.
                val BURST_MS = 60_000L
                val burstStart = System.currentTimeMillis()
                try {
                    // About 15 refreshes; the first failure ends the burst, since the try wraps
                    // the whole loop.
                    while (isActive && System.currentTimeMillis() - burstStart < BURST_MS) {
                        delay(4_000)
                        authRepository.refreshAccountInfoAndAwait()
                    }
                } catch (_: Throwable) {}
            }
        }
    }
}
