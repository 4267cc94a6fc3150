package ai.garvozo.feature.record.viewmodel

import ai.garvozo.audio.AudioCapture
import ai.garvozo.audio.CaptureStreamClosedException
import ai.garvozo.audio.StreamInfo
import ai.garvozo.auth.AuthRepository
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.net.WsClient
import ai.garvozo.notification.NoOpNotificationSoundPlayer
import ai.garvozo.notification.NotificationSoundPlayer
import ai.garvozo.telemetry.TelemetryService
import ai.garvozo.telemetry.analyticsCapture
import ai.garvozo.util.StorageUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_capture_start
import garvozo.composeapp.generated.resources.error_stream_info_unavailable
import garvozo.composeapp.generated.resources.error_websocket
import garvozo.composeapp.generated.resources.snackbar_max_concurrent_sessions
import garvozo.composeapp.generated.resources.snackbar_quota_exceeded

class RecordViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    private val authRepository: AuthRepository,
    private val telemetryService: TelemetryService? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(RecordState())
    val state: StateFlow<RecordState> = _state

    private var currentSessionId: String? = null
    private val liveTranscriptAccumulator = LiveTranscriptAccumulator(
        onDiagnostic = { diagnostic ->
            analyticsCapture(
                "realtime_transcript_mismatch_detected",
                mapOf(
                    "mismatch_kind" to diagnostic.mismatchKind.name.lowercase(),
                    "incoming_word_count" to diagnostic.incomingWordCount,
                    "displayed_word_count" to diagnostic.displayedWordCount,
                    "segment_count" to diagnostic.segmentCount,
                    "source" to diagnostic.source,
                ),
            )
        },
    )

    private val notificationSoundPlayer: NotificationSoundPlayer = NoOpNotificationSoundPlayer

    private fun startSource(source: Int, session: Session, keywords: List<String>, deviceId: String?, startTimeMs: Long?): Unit {
        // The "default" device id (or an empty one) is passed as null so the capture layer picks the default device.
        val actualDeviceId = if (deviceId == "default" || deviceId.isNullOrEmpty()) null else deviceId

        val dir = StorageUtils.recordingsDir
        // The session id, when set, ties this source's file to the session. Otherwise a
        // millisecond timestamp names it. The label keeps files from different sources apart.
        val filename = if (currentSessionId != null) {
            "session_${currentSessionId}_${session.label}.ogg"
        } else {
            "rec_${System.currentTimeMillis()}_${session.label}.ogg"
        }
        val outPath = File(dir, filename).absolutePath
        val startResult = AudioCapture.startCapture(source, actualDeviceId, outPath)
        val info = startResult.getOrElse { error ->
            val msg = error.message?.let { SnackbarMessage.Str(it) }
                ?: SnackbarMessage.Res(Res.string.error_capture_start)
            // On failure no handle or job is assigned to the session, and recording is marked off.
            _state.value = _state.value.copy(isRecording = false, snackbarMessage = msg)
            // error_detail keeps only the last 600 characters of the message.
            analyticsCapture(
                "recording_failed",
                mapOf(
                    "transcription_mode" to _state.value.transcriptionMode.name,
                    "phase" to "audio_capture_start",
                    "error_class" to (error::class.simpleName ?: "Unknown"),
                    "error_detail" to error.message?.takeLast(600),
                ),
            )
            return
        }
        session.handle = info
        
        session.job = viewModelScope.launch {
            var streamInfo: StreamInfo? = null
            // Polls stream info at most 200 times. A failed result, or one with a zero sample rate
            // or channel count, waits 10 ms before the next poll.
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
            // With no valid rate and channel count the stream cannot be opened, so the session is
            // stopped instead of capturing without metadata.
            if (streamMeta == null) {
                _state.value = _state.value.copy(
                    snackbarMessage = SnackbarMessage.Res(Res.string.error_stream_info_unavailable),
                )
                stopSession(session)
                return@launch
            }

            // Without a shared session id, each source gets its own random task id.
            val sid = currentSessionId ?: UUID.randomUUID().toString()
            // Realtime requires cloud mode and only applies to the system source.
            val isRealtimeActive = _state.value.realtimeEnabled &&
                _state.value.transcriptionMode == TranscriptionMode.Cloud &&
                session.label == "system"
            val enableKeywordChunks = isRealtimeActive &&
                _state.value.keywordSearchEnabled &&
                session.label == "system"

            // Token, telemetry device id and workspace lookups fall back to null on any failure,
            // so a missing value does not stop the stream from opening.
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
            val uploadSystemAtEndForThisSource = uploadSystemAtEnd && session.label == "system"
            // The mic source opens no stream when the system stream uploads at end.
            val uploadMicAtEndForThisSource = uploadSystemAtEnd && session.label == "mic"
            // Chunks are sent live unless this source is the system stream uploading at end.
            val streamLiveForThisSource = !uploadSystemAtEndForThisSource

            // When the system stream uploads at end, the mic session keeps streamer null. It still
            // captures to file, and the send below is skipped by the null check.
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
                            // A keyword is attributed to the speaker of the latest transcript
                            // segment, or -1 when there is none yet.
                            val speakerId = _state.value.transcripts.lastOrNull()?.speakerId ?: -1
                            val cleanPhrase = phrase.trim()
                            val last = _state.value.detections.lastOrNull()
                            // Skip a repeat of the most recent detection.
                            if (last == null || last.keyword != keyword || last.phrase != cleanPhrase) {
                                // The detection list is bounded to the newest 100 entries.
                                val upd = (_state.value.detections + Detection(keyword, cleanPhrase, speakerId))
                                    .let { if (it.size > 100) it.takeLast(100) else it }
                                _state.value = _state.value.copy(detections = upd)
                            }
                        }
                    },
                    enableSummariesAndKeywords = if (_state.value.transcriptionMode == TranscriptionMode.Local) {
                        false
                    } else {
                        _state.value.summaryEnabled
                    },
                    summaryLanguage = _state.value.finalSummaryLanguage ?: Locale.getDefault().toLanguageTag(),
                    enableDiarization = isRealtimeActive,
                    streamRealtime = if (_state.value.transcriptionMode == TranscriptionMode.Local) {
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
                            raw = msg,
                            transcriptionMode = _state.value.transcriptionMode,
                            uploadSystemAtEnd = uploadSystemAtEndForThisSource,
                            alreadyShowedFinalizedDialog = _state.value.autoFinalizedReason != null,
                        )) {
                            // The auto-finalize dialog is already showing, so the error is dropped.
                            WsErrorAction.SUPPRESS_AUTO_FINALIZED -> Unit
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
                                // Runs on viewModelScope, not as a child of this session's
                                // coroutine, so it is not tied to the session's lifetime.
                                viewModelScope.launch { afterQuotaExceeded(this@RecordViewModel) }
                                notificationSoundPlayer.playRecordingStopped()
                                stopAll()
                            }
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
                                // Dropping the streamer stops further sends while capture to file
                                // continues.
                                session.streamer = null
                            }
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
                                // State is replaced only when the accumulator reports a change,
                                // and only for the system source.
                                _state.value = _state.value.copy(transcripts = liveTranscriptAccumulator.displaySegments())
                            }
                        }
                    } else {
                        null
                    },
                    onAutoFinalize = { reason, durationSeconds ->
                        _state.update {
                            it.copy(
                                autoFinalizedReason = reason,
                                durationSeconds = durationSeconds,
                            )
                        }
                        viewModelScope.launch { afterAutoFinalize(this@RecordViewModel) }
                        stopAll()
                    },
                    recordingStartTimeMs = startTimeMs,
                    telemetryDeviceId = telemetryDeviceId,
                    workspaceId = activeWorkspaceId,
                    uploadAtEnd = uploadSystemAtEndForThisSource,
                )
            }
            val buf = ByteArray(65536)
            var frameCount = 0L
            var lastAmpUpdate = 0L
            // The launch job is kept so the loop checks this coroutine's own cancellation.
            val myJob = this@launch
            try {
                while (myJob.isActive) {
                    val readRes = AudioCapture.readChunk(info, buf)
                    // Only CaptureStreamClosedException ends the loop. Any other read failure
                    // becomes n = 0 below and is retried after the 5 ms pause.
                    val deadEx = readRes.exceptionOrNull() as? CaptureStreamClosedException
                    if (deadEx != null) {
                        // The capture process died; hand off to the recovery path
                        // and break to release the session.
                        onCaptureProcessDied(session.label, deadEx)
                        break
                    }
                    val n = readRes.getOrDefault(0)
                    if (n > 0) {
                        // Counts only non-empty reads.
                        frameCount++
                        // Forward captured chunks to the WS unless this is the
                        // system stream that uploads at end. Send failures are ignored.
                        if (streamLiveForThisSource) {
                            try {
                                session.streamer?.send?.invoke(buf, n)
                            } catch (_: Throwable) {}
                        }
                    } else {
                        // Short pause on an empty read so the loop does not spin while the capture
                        // has no data.
                        kotlinx.coroutines.delay(5)
                        continue
                    }

                    // Compute per-session amplitude from captured audio (16-bit PCM)
                    val nowMs = System.currentTimeMillis()
                    // Amplitude is recomputed at most once per 40 ms, about 25 times a second, to
                    // limit state updates.
                    if (nowMs - lastAmpUpdate > 40) { // ~25 updates/sec
                        lastAmpUpdate = nowMs
                        var sum = 0.0
                        var samples = 0
                        var i = 0
                        // Bytes are read as little-endian 16-bit samples, low byte first. The low
                        // byte is masked to stay unsigned, and toShort restores the sign: lo=0x00,
                        // hi=0x80 gives 0x8000, which becomes -32768. A trailing odd byte is
                        // skipped.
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
                            val rms = kotlin.math.sqrt(sum / samples)
                            // RMS is normalised to 0..1 against the 16-bit full scale. For
                            // example, rms 3277 gives amp ≈ 0.1, sqrt gives ≈ 0.316, times 1.5
                            // gives ≈ 0.47, capped at 1.
                            val amp = (rms / 32768.0).toFloat()
                            // Sqrt scaling + 1.5x boost so quiet audio fills the bars
                            val displayAmp = (kotlin.math.sqrt(amp) * 1.5f).coerceIn(0f, 1f)
                            // source 0 = mic
                            val isMic = source == 0
                            _state.update { st ->
                                if (isMic && st.audioSource == AudioSource.Both) {
                                    // In Both mode the mic bars keep the last 30 values. All other
                                    // cases feed the main bars, which keep 60.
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
                // The streamer is captured before the reference is cleared and closed in a child
                // coroutine. A failure while starting the close is ignored so the reference below
                // is always cleared.
                try { 
                    session.streamer?.let { st ->
                        launch { closeStreamer(st) }
                    }
                } catch (_: Throwable) {}
                session.streamer = null
            }
        }
    }

}
