package ai.garvozo.feature.record.viewmodel

import ai.garvozo.audio.AudioCapture
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.telemetry.analyticsCapture
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.snackbar_insufficient_ai_credits
import garvozo.composeapp.generated.resources.snackbar_partial_failed
import garvozo.composeapp.generated.resources.snackbar_partial_no_new_content

class RecordViewModel : ViewModel() {

    private val historyRepository = HistoryRepository(ServiceLocator.apiClient)

    // MARK: - StateFlow
    private val _state = MutableStateFlow(RecordState())

    // MARK: - Recording State
    private var currentSessionId: String? = null
    /** Job for the partial summary timer loop */
    private var partialSummaryJob: Job? = null
    /** Audio end timestamp (ms) of the last partial summary chunk */
    private var lastPartialEndAudioMs: Long = 0L
    /** Collects live transcript segments; drained for each partial summary. */
    private val liveTranscriptAccumulator = LiveTranscriptAccumulator()

    /** Cadence of periodic ('auto') partial summaries during recording. */
    private var partialIntervalMs: Long = 60_000L
    /**
     * Clears the audio end mark to 0 and empties the accumulator, so no earlier chunk carries into
     * the next partial.
     */
    private fun resetPartialState() {
        lastPartialEndAudioMs = 0L
        liveTranscriptAccumulator.reset()
    }

    private fun startPartialSummaryTimer() {
        // Cancel any earlier loop so a restart never leaves two timers generating partials.
        partialSummaryJob?.cancel()
        partialSummaryJob = viewModelScope.launch {
            // The first partial comes only after a full interval. The delay follows each request,
            // so with 60_000 ms and a 2 s request, partials land about every 62 s.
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
        // Auto runs return here while the toggle is off, but the loop keeps ticking and resumes
        // once the toggle is on.
        if (!isManual && !_state.value.partialSummariesEnabled) return
        // Without a session nothing is drained, so pending segments wait for a later call.
        val sid = currentSessionId ?: return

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
            // If the last segment has no end time, its start is used. For example, a last segment
            // starting at 61_000 with no end gives end = 61_000.
            val end = chunk.last().let { it.endTimeMs ?: it.startTimeMs }
            // This is set before the request, so it advances even when the request fails and that
            // chunk is not summarised.
            lastPartialEndAudioMs = end

            val contextText = Companion.formatPartialSummaryChunk(chunk)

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
                    _state.update {
                        it.copy(
                            lastPartialAt = System.currentTimeMillis(),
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
                    // Unlike the success event, this one carries no language but adds error_kind.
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
            _state.update { it.copy(isGeneratingPartial = false) }
        }
    }

    private fun stopSession(session: Session, durationSeconds: Long? = null) {
        // The streamer is cleared before it is stopped, so a second stopSession call skips it.
        session.streamer?.also { streamer ->
            session.streamer = null
            try {
                // runBlocking bridges the suspend streamer stop to this synchronous teardown path.
                runBlocking { stopSessionStreamer(streamer, durationSeconds) }
            } catch (_: Throwable) {
                // Swallow so teardown continues.
            }
        }
        session.job?.cancel()
        // Nulling the job and handle makes repeated stopSession calls no-ops for each step.
        session.job = null
        session.handle?.also { AudioCapture.stopCapture(it) }
        session.handle = null
    }

}
