package ai.garvozo.feature.record.service

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.telemetry.TelemetryService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Background owner of the on-device local-processing pipeline. Holds no UI;
 * enqueues a job and publishes [jobs] state.
 */
class LocalProcessingManager(
    private val historyRepository: HistoryRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val systemAudioUploadQueue: SystemAudioUploadQueue,
    private val telemetryService: TelemetryService? = null,
) {

    /**
     * SupervisorJob keeps one failing launch from cancelling the other background jobs of this
     * manager.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    /**
     * Job state lives only in memory and starts empty for each instance; interrupted work is
     * reconciled from the history repository instead.
     */
    private val _jobs = MutableStateFlow<List<ProcessingJob>>(emptyList())
    val jobs: StateFlow<List<ProcessingJob>> = _jobs.asStateFlow()

    // Runs pipeline work one at a time: a 1-element limited dispatcher queues runs instead of
    // letting them run concurrently.
    private val processDispatcher = Dispatchers.IO.limitedParallelism(1)

    init {
        restoreQueue()
        startWorker()
    }

    /**
     * Cleans up local sessions left incomplete by a previous run: sessions whose upload-at-end
     * is blocked become RETRYABLE_ERROR, sessions with a pending upload are left to resume,
     * and all other interrupted sessions are marked ERROR.
     */
    private fun restoreQueue() {
        scope.launch {
            println("[Queue] Checking for interrupted local sessions...")
            try {
                val res = historyRepository.listIncompleteLocalSessions()
                // Any result other than Success leaves every session unchanged.
                if (res is Resource.Success) {
                    val interruptedSessions = res.data as List<SummaryDto>
                    // System-audio sessions whose upload-at-end is still pending in the durable
                    // queue will resume uploading, so they are not treated as interrupted here.
                    val pendingUploads = systemAudioUploadQueue.pendingUploadSessionIds()
                    // Blocked uploads keep the local recording so the user can retry or discard it.
                    val blockedUploads = systemAudioUploadQueue.blockedUploadSessionIds()
                    for (summary in interruptedSessions) {
                        // Blocked is checked before pending, so a session listed in both queues
                        // becomes RETRYABLE_ERROR rather than being skipped.
                        if (summary.sessionId in blockedUploads) {
                            println("[Queue] ${summary.id} → RETRYABLE_ERROR (upload blocked; recording recoverable).")
                            historyRepository.updateStatus(summary.id, "RETRYABLE_ERROR")
                            continue
                        }
                        if (summary.sessionId in pendingUploads) {
                            println("[Queue] Skipping ${summary.id} — upload-at-end pending in the durable queue (will resume).")
                            continue
                        }
                        println("[Queue] Found interrupted session: ${summary.id} (sessionId=${summary.sessionId}, status=${summary.status})")
                        // Mark as ERROR so user sees it needs attention instead of eternal "Processing"
                        historyRepository.updateStatus(summary.id, "ERROR")
                        println("[Queue] Marked summary ${summary.id} as ERROR (interrupted on previous run).")
                    }
                }
            } catch (e: Exception) {
                // A failure is only logged, so sessions not yet visited keep their previous
                // status.
                println("[Queue] Failed to restore/cleanup queue: ${e.message}")
            }
        }
    }

    /**
     * Launch the processing flow in the background.
     */
    fun enqueue(
        sessionId: String,
        audioFile: File,
        wantSummary: Boolean,
        modelId: String? = null,
        summaryLanguage: String? = null,
        extraAudioFiles: List<File> = emptyList(),
        appendOnly: Boolean = false,
        // Whether to generate the summary after processing. Default = wantSummary.
        triggerSummaryAfter: Boolean = wantSummary,
        // System-audio: upload to the cloud only at end of recording, through the durable
        // SystemAudioUploadQueue instead of the local pipeline (default false).
        systemUploadAtEnd: Boolean = false,
    ) {
        scope.launch {
            // Unless appendOnly, every extra part is appended into the main file in list order, so
            // the pipeline sees one WAV; with an empty list the fold returns audioFile unchanged.
            val finalAudio = if (appendOnly) audioFile else extraAudioFiles.fold(audioFile) { acc, part -> WavMerger.appendWav(acc, part) }
            // Extras stay separate only for appendOnly runs; after a merge they are already inside
            // finalAudio and must not be processed twice.
            val finalExtras = if (appendOnly) extraAudioFiles else emptyList()
            // Duration is read from the merged file, not from a single segment.
            val mergedDurationMs = WavMerger.readMetadata(finalAudio).durationMs
            println("[Queue] Enqueuing local processing for session: $sessionId (Summary: $wantSummary, Lang: $summaryLanguage, Extras: ${finalExtras.size}, appendOnly=$appendOnly, mergedDurationMs=$mergedDurationMs)")

            // Add to local state jobs
            val mainPath = finalAudio.absolutePath
            val extraPaths = finalExtras.map { it.absolutePath }
            // The job appears as IDLE at progress 0 before the session row is prepared.
            updateState { it + ProcessingJob(sessionId, mainPath, extraPaths, wantSummary, summaryLanguage, ProcessingStage.IDLE, 0f) }

            // Make sure the local session row exists before processing.
            if (!appendOnly) {
                // appendOnly runs do not call prepareLocalSession here.
                historyRepository.prepareLocalSession(
                    summaryId = sessionId,
                    sessionId = sessionId,
                    extraAudioFiles = finalExtras,
                    wantSummary = wantSummary,
                    wantChunks = true,
                    triggerSummaryAfter = triggerSummaryAfter,
                    durationMsHint = mergedDurationMs.takeIf { it > 0 },
                )
            }

            // System-audio: hand the recording to the durable upload queue and stop here.
            if (systemUploadAtEnd) {
                println("[Queue] SYSTEM-AUDIO: enqueue durable upload-at-end for $sessionId (wantSummary=$wantSummary)")
                // A zero or negative merged duration is passed as a null hint rather than as a
                // duration.
                systemAudioUploadQueue.enqueueIfAbsent(
                    summaryId = sessionId,
                    sessionId = sessionId,
                    audioFilePath = finalAudio.absolutePath,
                    wantSummary = wantSummary,
                    triggerSummaryAfter = triggerSummaryAfter,
                    extraAudioTailPath = finalExtras.firstOrNull()?.absolutePath,
                    durationMsHint = mergedDurationMs.takeIf { it > 0 },
                )
                // DONE here means the recording was handed to the durable queue; the upload itself
                // runs later, outside this job list.
                updateState { currentJobs ->
                    currentJobs.map { j ->
                        if (j.id == sessionId) j.copy(stage = ProcessingStage.DONE, progress = 1f, resultSummary = null, error = null) else j
                    }
                }
                return@launch
            }

            // Run the local pipeline on the single-run dispatcher.
            withContext(processDispatcher) { processDurable(mainPath, extraPaths, sessionId, mergedDurationMs, wantSummary, summaryLanguage, telemetryService, appendOnly) }
        }
    }

    // ─── Retry path ──────

    /**
     * Re-queue a local session whose previous processing failed, without re-recording.
     */
    fun retryLocalProcessing(sessionId: String, wantSummary: Boolean, modelId: String? = null) {
        scope.launch {
            println("[Queue] Retrying local processing for session: $sessionId (wantSummary=$wantSummary)")
            // The session row is re-prepared with summary, chunks and summary-after all off and no
            // duration hint; the wantSummary argument only reaches the log below.
            historyRepository.prepareLocalSession(summaryId = sessionId, sessionId = sessionId, extraAudioFiles = emptyList(), wantSummary = false, wantChunks = false, triggerSummaryAfter = false, durationMsHint = null)
            // Reset a blocked durable upload back to pending.
            val revived = systemAudioUploadQueue.reviveBlocked(sessionId, sessionId)
            println("[Queue] Retry revived durable upload for $sessionId: $revived")
            // Only a job already in the in-memory list is updated; if none matches the id, for
            // example after a restart, the list is left unchanged.
            updateState { currentJobs ->
                currentJobs.map { job ->
                    if (job.id == sessionId) job.copy(stage = ProcessingStage.QUEUING, progress = 0.01f) else job
                }
            }
        }
    }
}
