package ai.garvozo.feature.record.service

import ai.garvozo.SessionLocalTelemetryDto
import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.notification.DesktopNotificationManager
import ai.garvozo.service.HardwareService
import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.TelemetryService
import ai.garvozo.util.StorageUtils
import io.sentry.SentryLevel
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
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

    // Sessions whose job the user canceled: their processJob stops before its next file.
    private val canceled = ConcurrentHashMap.newKeySet<String>()

    // The clean-up of sessions an earlier run left unfinished; enqueue waits for it.
    private val restored: Job

    init {
        // This init sits below the property initializers because they run in declaration order.
        // Placed above them, the worker would start before _jobs and processDispatcher are set.
        restored = restoreQueue()
        startWorker()
    }

    private fun updateState(transform: (List<ProcessingJob>) -> List<ProcessingJob>) = _jobs.update(transform)

    /**
     * Cleans up local sessions left incomplete by a previous run: sessions whose upload-at-end
     * is blocked become RETRYABLE_ERROR, sessions with a pending upload are left to resume,
     * and all other interrupted sessions are marked ERROR.
     */
    private fun restoreQueue() =
        scope.launch {
            println("[Queue] Checking for interrupted local sessions...")
            try {
                val res = historyRepository.listIncompleteLocalSessions()
                // Any result other than Success leaves every session unchanged.
                if (res is Resource.Success) {
                    val interruptedSessions = res.data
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
        // System-audio: the mic is transcribed here and its transcript goes with the system audio,
        // which the durable SystemAudioUploadQueue uploads at the end (default false).
        systemUploadAtEnd: Boolean = false,
    ) {
        scope.launch {
            // A session of this run must not be taken for one left unfinished by an earlier run.
            restored.join()
            // The mic and system tracks stay separate files, so echo cancellation can run on them;
            // they were recorded side by side, so the session lasts as long as the longest one.
            val mergedDurationMs = (listOf(audioFile) + extraAudioFiles).maxOf { WavMerger.readMetadata(it).durationMs }
            println("[Queue] Enqueuing local processing for session: $sessionId (Summary: $wantSummary, Lang: $summaryLanguage, Extras: ${extraAudioFiles.size}, appendOnly=$appendOnly, mergedDurationMs=$mergedDurationMs)")

            // Make sure the local session row exists before processing.
            if (!appendOnly) {
                // appendOnly runs do not call prepareLocalSession here.
                historyRepository.prepareLocalSession(
                    summaryId = sessionId,
                    sessionId = sessionId,
                    extraAudioFiles = extraAudioFiles,
                    wantSummary = wantSummary,
                    wantChunks = true,
                    triggerSummaryAfter = triggerSummaryAfter,
                    durationMsHint = mergedDurationMs.takeIf { it > 0 },
                )
            }

            // Add to local state jobs: the worker picks the PENDING job up and runs processJob.
            updateState {
                it + ProcessingJob(
                    sessionId, audioFile, listOf(audioFile) + extraAudioFiles, JobStatus.PENDING, wantSummary,
                    modelId = modelId, summaryLanguage = summaryLanguage, appendOnly = appendOnly,
                    triggerSummaryAfter = triggerSummaryAfter, systemUploadAtEnd = systemUploadAtEnd,
                )
            }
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
            val revived = sessionId in systemAudioUploadQueue.blockedUploadSessionIds()
            if (revived) systemAudioUploadQueue.retry(sessionId)
            canceled -= sessionId
            println("[Queue] Retry revived durable upload for $sessionId: $revived")
            // Only a job already in the in-memory list is queued again (the worker picks it up); if
            // none matches the id, for example after a restart, the list is left unchanged.
            updateState { currentJobs ->
                currentJobs.map { job ->
                    if (job.sessionId == sessionId) job.copy(status = JobStatus.PENDING, progress = 1) else job
                }
            }
        }
    }

    fun cancelJob(sessionId: String) {
        scope.launch {
            val currentJob = _jobs.value.find { it.sessionId == sessionId } ?: return@launch
            println("[Queue] Canceling job for session $sessionId")

            when (currentJob.status) {
                JobStatus.PENDING, JobStatus.TRANSCRIBING, JobStatus.DIARIZING, JobStatus.UPLOADING -> {
                    // currentJob is the snapshot taken before this update, so the native-stop
                    // check below still sees TRANSCRIBING or DIARIZING.
                    updateJobStatus(sessionId, JobStatus.FAILED, "Canceled by user")
                    canceled += sessionId
                }
                else -> return@launch
            }

            // Skipped with a warning when no summary matches the session.
            updateRemoteStatus(sessionId, "ERROR")

            // Only jobs still inside local transcription/diarization have native work to stop
            if (currentJob.status == JobStatus.TRANSCRIBING || currentJob.status == JobStatus.DIARIZING) {
                WhisperRustService.cancelFileProcessing()
            }
        }
    }

    // Processes pending jobs one at a time; polls once per second while the queue is idle.
    private fun startWorker() {
        scope.launch(processDispatcher) {
            while (isActive) {
                // Takes the first PENDING job in list order.
                val pendingJob = _jobs.value.find { it.status == JobStatus.PENDING }
                if (pendingJob != null) {
                    processJob(pendingJob)
                } else {
                    delay(1000)
                }
            }
        }
    }

    fun close() {
        // Cancels the manager's scope, which stops the worker and every other coroutine launched in
        // it.
        scope.cancel()
    }

    private suspend fun updateJobStatus(sessionId: String, status: JobStatus, error: String? = null) {
        _jobs.update { currentJobs ->
            currentJobs.map { job ->
                if (job.sessionId == sessionId) {
                    job.copy(status = status, error = error)
                } else {
                    job
                }
            }
        }
    }

    private fun getSummaryId(sessionId: String): String? {
        // Reads only the current cached value. Any non-Success state yields null.
        val resource = historyRepository.getSummaries().value
        if (resource is Resource.Success) {
            return resource.data.find { it.sessionId == sessionId }?.id
        }
        return null
    }

    private suspend fun updateRemoteStatus(sessionId: String, status: String) {
        val summaryId = getSummaryId(sessionId)
        if (summaryId != null) {
            historyRepository.updateStatus(summaryId, status)
        } else {
            println("[Queue] WARN: Could not find summary ID for session $sessionId, skipping remote status update to '$status'")
        }
    }

    private fun getSummaryAudioDurationMs(sessionId: String): Long? {
        val resource = historyRepository.getSummaries().value
        if (resource is Resource.Success) {
            val summary = resource.data.find { it.sessionId == sessionId }
            val startedAt = summary?.callStartedAt
            val endedAt = summary?.callEndedAt
            if (startedAt != null && endedAt != null) {
                return runCatching {
                    val start = Instant.parse(startedAt)
                    val end = Instant.parse(endedAt)
                    // Timestamps 90 s apart give 90000. Equal or reversed ones give 1, and
                    // unparseable ISO-8601 text gives null.
                    Duration.between(start, end).toMillis().coerceAtLeast(1L)
                }.getOrNull()
            }
        }
        return null
    }

    /**
     * This processes one queued job end to end: model resolution, echo cancellation, per-file
     * transcription, then upload or sidecar hand-off, summary trigger and cleanup. Failures are
     * reported through job and remote status; no Exception escapes.
     */
    private suspend fun processJob(job: ProcessingJob) {
        val sessionId = job.sessionId
        println("[Queue] Starting processing for $sessionId")

        SentryService.breadcrumb("local-processing", "job start", mapOf(
            "sessionId" to sessionId,
            "files" to job.audioFiles.size,
            "wantSummary" to job.wantSummary,
            "modelId" to job.modelId,
        ))

        // 1. Update status to TRANSCRIBING
        updateJobStatus(sessionId, JobStatus.TRANSCRIBING)
        updateRemoteStatus(sessionId, "TRANSCRIBING_LOCAL")

        try {
            // Resolve model:
            // 1. Use modelId from job if provided
            // 2. Otherwise use preference
            // 3. If preference invalid/missing, auto-detect first available model
            // 4. If NO models available, use Medium as fallback
            
            val modelToUse = job.modelId ?: appSettingsRepository.selectedWhisperModel.first()
            
            // Lookup order is id, then enum name, then file name. An exception during lookup is
            // treated the same as no match.
            val model = try {
                if (modelToUse != null) {
                    WhisperLocalService.WhisperModel.fromId(modelToUse)
                        ?: WhisperLocalService.WhisperModel.entries.find { it.name == modelToUse }
                        ?: WhisperLocalService.WhisperModel.entries.find { it.fileName == modelToUse }
                } else {
                    null
                }
            } catch (e: Exception) {
                println("[Queue] Invalid model preference '$modelToUse'")
                null
            } ?: run {
                // If not found or invalid, take the first model that is available locally
                val available = WhisperLocalService.WhisperModel.entries.find { 
                     WhisperLocalService.isModelAvailable(it)
                }
                
                if (available != null) {
                    println("[Queue] No model selected/found, auto-detected available model: ${available.name}")
                    available
                } else {
                    println("[Queue] No available model found, defaulting to Medium")
                    WhisperLocalService.WhisperModel.Medium
                }
            }
            
            println("[Queue] Processing with model: ${model.name}")

            // Filter valid files
            val rawValidFiles = job.audioFiles.filter { 
                // Missing and zero-length files are dropped here. If none remain, the job ends
                // without touching the remote status or deleting anything.
                val exists = it.exists()
                val size = it.length()
                exists && size > 0
            }

            if (rawValidFiles.isEmpty()) {
                updateJobStatus(sessionId, JobStatus.FILE_NOT_FOUND, "File deleted")
                return
            }

            // 2. Acoustic Echo Cancellation. When both a mic and a system file exist,
            //    run AEC to subtract the system signal from the mic. The cleaned file
            //    replaces the mic file for transcription; on AEC failure the raw mic
            //    file is used.
            val micFile = rawValidFiles.firstOrNull { it.name.contains("_mic.") }
            // If the system track is not among the job's files, a non-empty sibling named like the
            // mic file with "_mic." replaced by "_system." is used as the AEC reference.
            val systemFile = rawValidFiles.firstOrNull { it.name.contains("_system.") }
                ?: micFile?.let { mic ->
                    val candidate = File(mic.parentFile, mic.name.replace("_mic.", "_system."))
                    if (candidate.exists() && candidate.length() > 0L) candidate else null
                }
            // Non-null only when AEC produced a file. It is used to recognise that file as mic
            // audio, to decide whether a raw-mic retry applies, and to delete it after the loop.
            var aecTempFile: File? = null
            val validFiles: List<File> = if (micFile != null && systemFile != null) {
                println("[Queue] Running AEC: mic=${micFile.name} ref=${systemFile.name}")
                val cleaned = WhisperRustService.runAec(micFile, systemFile)
                if (cleaned != null) {
                    aecTempFile = cleaned
                    // The cleaned file takes the mic file's position in the list, so file order
                    // and count stay the same.
                    rawValidFiles.map { if (it == micFile) cleaned else it }
                } else {
                    println("[Queue] AEC failed for $sessionId, falling back to raw mic file")
                    rawValidFiles
                }
            } else {
                println("[Queue] AEC skipped: mic=${micFile?.name} system=${systemFile?.name}")
                rawValidFiles
            }

            // 3. Transcribe each file. The audio duration is used to detect slow processing
            //    (reportJobProgress).
            // Diarization only runs on system tracks — mic is user's own microphone, no speaker ID needed.
            val audioDurationMs = getSummaryAudioDurationMs(sessionId) ?: 0L
            // The start time covers the whole job, not each file.
            val processingStartTime = System.currentTimeMillis()
            val hasTriggeredSlowWarning = Ref.BooleanRef()
            val allMergedSegments = mutableListOf<WhisperRustService.MergedSegment>()
            var lastResult: WhisperRustService.FileProcessResult? = null
            var systemResult: WhisperRustService.FileProcessResult? = null
            var speakerIdOffset = 0

            // Process each file
            for ((fileIndex, audioFile) in validFiles.withIndex()) {
                if (sessionId in canceled) break
                // The AEC output counts as mic audio whatever its file name is. That way it skips
                // diarization and its segments get speaker -1.
                val isMic = audioFile.name.contains("_mic.") || audioFile == aecTempFile

                println("[Queue] Processing file ${fileIndex + 1}/${validFiles.size}: ${audioFile.name}${if (isMic) " (mic, skip diarization)" else " (system, with diarization)"}")
                val result = try {
                    WhisperRustService.processFile(
                        audioFile = audioFile,
                        model = model,
                        skipDiarization = isMic,
                        onProgress = { progress, stage ->
                            reportJobProgress(hasTriggeredSlowWarning, processingStartTime, audioDurationMs, sessionId, progress, stage)
                        },
                    )
                } catch (e: Exception) {
                    println("[Queue] Local processing crashed for $sessionId (file ${audioFile.name}): ${e.message}")
                    // A crash on one file skips only that file. The remaining files are still
                    // transcribed and merged.
                    continue
                }

                if (!result.success) {
                    println("[Queue] Local processing failed for $sessionId (file ${audioFile.name}): ${result.error}")
                    // If the AEC output was rejected, retry on the raw mic file so the
                    // recording isn't lost entirely; a cancelled job is not retried.
                    if (audioFile == aecTempFile && sessionId !in canceled && micFile != null && micFile.exists() && micFile.length() > 0L) {
                        println("[Queue] Retrying transcription on raw mic (AEC output rejected by Whisper)")
                        val retry = try {
                            WhisperRustService.processFile(
                                audioFile = micFile,
                                model = model,
                                skipDiarization = true,
                                onProgress = { progress, stage -> reportJobStage(sessionId, progress, stage) },
                            )
                        } catch (e: Exception) {
                            println("[Queue] Retry on raw mic also crashed: ${e.message}")
                            null
                        }
                        if (retry != null && retry.success) {
                            val retryMic = retry.segments.map { seg ->
                                seg.copy(speaker_id = -1)
                            }
                            allMergedSegments.addAll(retryMic)
                            lastResult = retry
                            println("[Queue] Retry succeeded: ${retryMic.size} mic segments (with potential echo)")
                        } else {
                            println("[Queue] Retry on raw mic produced no segments either")
                        }
                    }
                    continue
                }

                // Collect segments: mic = speaker -1, system = diarized speakers offset past earlier system files
                if (isMic) {
                    // Mic file is user's own microphone → speaker -1
                    allMergedSegments.addAll(result.segments.map { seg ->
                        seg.copy(speaker_id = -1)
                    })
                } else {
                    // System file: shift speaker ids so they don't collide with earlier system files
                    val offsetSegments = result.segments.map { seg ->
                        seg.copy(speaker_id = seg.speaker_id + speakerIdOffset)
                    }
                    allMergedSegments.addAll(offsetSegments)
                    if (offsetSegments.isNotEmpty()) {
                        // Speaker ids from later system files are shifted past the highest id seen
                        // so far. If file 1 yields speakers 0 and 1, the offset becomes 2, so
                        // speaker 0 of file 2 is stored as 2. Mic segments (-1) never touch the
                        // offset.
                        speakerIdOffset = offsetSegments.maxOf { it.speaker_id } + 1
                    }
                    systemResult = result // Use system result for metadata
                }

                lastResult = result
            }

            // Delete the AEC temp file once all files have been processed.
            aecTempFile?.let { f ->
                try {
                    if (f.exists() && f.delete()) println("[Queue] Deleted AEC temp file: ${f.name}")
                } catch (e: Exception) {
                    println("[Queue] Exception deleting AEC temp file: ${e.message}")
                }
            }
            // A canceled job uploads nothing and keeps its files; its statuses are set again, as a
            // late progress report or this job's first remote status may have come after the cancel.
            if (sessionId in canceled) {
                updateJobStatus(sessionId, JobStatus.FAILED, "Canceled by user")
                updateRemoteStatus(sessionId, "ERROR")
                return
            }

            // Use combined results
            if (lastResult == null && allMergedSegments.isEmpty()) {
                println("[Queue] All files failed for $sessionId (appendOnly=${job.appendOnly})")
                // An append-only job adds to a transcript that already exists on the server.
                // Losing the mic track therefore completes the job instead of failing the session.
                if (job.appendOnly) {
                    if (job.triggerSummaryAfter) {
                        // Mic transcription failed; trigger the summary against the
                        // transcript that already exists on the server.
                        try {
                            val triggerResult = historyRepository.startSummaryGeneration(sessionId)
                            if (triggerResult is Resource.Error) {
                                println("[Queue] appendOnly fallback: failed to trigger summary: ${triggerResult.message}")
                            } else {
                                println("[Queue] appendOnly fallback: triggered summary with system-only transcript")
                            }
                        } catch (e: Exception) {
                            println("[Queue] appendOnly fallback: trigger threw: ${e.message}")
                        }
                    }
                    updateJobStatus(sessionId, JobStatus.COMPLETED, "Mic transcription unavailable; using system-only transcript")
                    return
                }
                updateJobStatus(sessionId, JobStatus.FAILED, "All audio files failed processing")
                updateRemoteStatus(sessionId, "ERROR")
                return  // Don't delete files on total failure
            }

            // Report local processing telemetry to server (best-effort).
            // When the GPU was used, the backend is taken from the best available hardware info.
            telemetryService?.let { ts ->
                runCatching {
                    val backendUsed = if (lastResult?.gpuUsed == true) {
                        HardwareService.getBestHardwareInfo().provider
                    } else {
                        "cpu"
                    }
                    ts.reportSessionLocalTelemetry(sessionId, SessionLocalTelemetryDto(
                        backendUsed = backendUsed,
                        gpuUsed = lastResult?.gpuUsed ?: false,
                        vadElapsedMs = lastResult?.vadTimeMs ?: 0L,
                        asrElapsedMs = lastResult?.inferenceTimeMs ?: 0L,
                        diarizationElapsedMs = lastResult?.diarizationTimeMs ?: 0L,
                        modelLoadElapsedMs = lastResult?.modelLoadTimeMs ?: 0L,
                        totalAudioDurationS = (lastResult?.totalTimeMs ?: 0L) / 1000.0,
                    ))
                }
            }

            updateJobStatus(sessionId, JobStatus.UPLOADING)
            updateRemoteStatus(sessionId, "UPLOADING_TRANSCRIPT")

            val segments = allMergedSegments.map { seg ->
                HistoryRepository.LocalSegment(
                    speakerId = seg.speaker_id,
                    text = seg.text,
                    startTimeMs = seg.start_ms,
                    endTimeMs = seg.end_ms,
                )
            }

            // This branch returns before saveLocalTranscript. The local segments leave the device
            // only through the sidecar, next to the queued system audio.
            if (job.systemUploadAtEnd) {
                // Cloud + Both: write the local mic segments to a sidecar JSON in the
                // recordings directory and queue the system audio for upload.
                //
                // Validate the write by reading it back: if it doesn't produce the same
                // number of segments, delete it so only the system audio is uploaded.
                val sidecar = File(
                    StorageUtils.recordingsDir,
                    "session_$sessionId.mic.json",
                )
                // Every sidecar segment is written as speaker -1, whatever its merged speaker id
                // was.
                val micDtos = segments.map { seg ->
                    TranscriptSegmentDto(
                        speakerId = -1,
                        text = seg.text,
                        startTimeMs = seg.startTimeMs,
                        endTimeMs = seg.endTimeMs,
                    )
                }
                try {
                    if (micDtos.isNotEmpty()) {
                        sidecar.writeText(
                            json.encodeToString(ListSerializer(TranscriptSegmentDto.serializer()), micDtos),
                        )
                        val readBack: List<TranscriptSegmentDto>? = try {
                            json.decodeFromString(
                                ListSerializer(TranscriptSegmentDto.serializer()),
                                sidecar.readText(),
                            )
                        } catch (_: Throwable) { null }
                        // A failed decode yields null, which never equals the expected size.
                        // Either a parse failure or a count mismatch removes the sidecar.
                        if (readBack?.size == micDtos.size) {
                            println("[Queue] Cloud+Both: wrote mic sidecar (${micDtos.size} segs) for $sessionId")
                        } else {
                            // Truncated / corrupt — delete it.
                            println("[Queue] Cloud+Both: mic sidecar failed validation for $sessionId — system-only upload")
                            try { sidecar.delete() } catch (_: Throwable) {}
                        }
                    } else {
                        // Silence/no-speech: no sidecar needed — system-only upload.
                        sidecar.delete()
                        println("[Queue] Cloud+Both: no mic segments for $sessionId — system-only upload")
                    }
                } catch (e: Exception) {
                    println("[Queue] Cloud+Both: failed to write mic sidecar for $sessionId: ${e.message}")
                    try { sidecar.delete() } catch (_: Throwable) {} // clean up partial write
                }
                // Queue the system audio for upload.
                systemAudioUploadQueue.enqueue(sessionId, job.summaryLanguage)
                updateJobStatus(sessionId, JobStatus.COMPLETED)

                // Delete processed mic files
                for (file in job.audioFiles) {
                    try {
                        if (file.exists() && file.delete()) println("[Queue] Deleted processed mic file: ${file.name}")
                    } catch (e: Exception) {
                        println("[Queue] Exception deleting mic file ${file.name}: ${e.message}")
                    }
                }
                return
            }

            if (segments.isNotEmpty()) {
                println("[Queue] Found ${segments.size} segments, uploading to server for session $sessionId (append=${job.appendOnly})")
                // The system track's language wins over the last file's, because the mic may hold
                // only the user's own speech.
                val detectedLanguage = systemResult?.detectedLanguage ?: lastResult?.detectedLanguage

                val result = historyRepository.saveLocalTranscript(
                    sessionId = sessionId,
                    segments = segments,
                    summaryLanguage = job.summaryLanguage,
                    wantSummary = job.wantSummary,
                    detectedLanguage = detectedLanguage,
                    modelId = model.id,
                    appendOnly = job.appendOnly,
                )

                // On upload error the audio files are kept and the job is marked FAILED, so the
                // recording stays on disk.
                if (result is Resource.Error) {
                    println("[Queue] Upload failed for $sessionId: ${result.message}")
                    SentryService.breadcrumb("upload", "transcript upload failed", mapOf(
                        "sessionId" to sessionId,
                        "segments" to segments.size,
                    ), level = SentryLevel.WARNING)
                    SentryService.captureMessage("Local transcript upload failed: ${result.message}", SentryLevel.WARNING)
                    // Keep failure reason visible
                    updateJobStatus(sessionId, JobStatus.FAILED, "Upload failed: ${result.message}")
                    updateRemoteStatus(sessionId, "ERROR")
                } else if (result is Resource.Success) {
                    println("[Queue] Upload success for $sessionId. Result: ${result.data}")
                    SentryService.breadcrumb("upload", "transcript uploaded", mapOf(
                        "sessionId" to sessionId,
                        "segments" to segments.size,
                        "append" to job.appendOnly,
                    ))
                    // Trigger server summary generation when the job asks for it.
                    if (job.triggerSummaryAfter) {
                        println("[Queue] Triggering server summary generation for $sessionId (appendOnly=${job.appendOnly})")
                        val triggerResult = historyRepository.startSummaryGeneration(sessionId)
                        if (triggerResult is Resource.Error) {
                            println("[Queue] Failed to trigger summary: ${triggerResult.message}")
                        } else {
                            println("[Queue] Summary triggered successfully for $sessionId")
                        }
                    }

                    updateJobStatus(sessionId, JobStatus.COMPLETED)

                    // Delete processed audio files
                    for (file in job.audioFiles) {
                        try {
                            if (file.exists() && file.delete()) println("[Queue] Deleted processed audio file: ${file.name}")
                        } catch (e: Exception) {
                            println("[Queue] Exception deleting file ${file.name}: ${e.message}")
                        }
                    }
                }
            } else {
                println("[Queue] Processing completed with ZERO segments for session $sessionId")
                // An append-only job never marks the session as no-speech; it triggers the summary
                // only when it wants one, and its local reason text says the existing transcript
                // is used.
                if (job.appendOnly && job.triggerSummaryAfter) {
                    // Append-only job with a silent mic: don't mark the session as
                    // no-speech; trigger the summary against the existing transcript.
                    println("[Queue] No mic segments (appendOnly) — triggering summary against existing transcript")
                    try {
                        val triggerResult = historyRepository.startSummaryGeneration(sessionId)
                        if (triggerResult is Resource.Error) {
                            println("[Queue] zero-segments: failed to trigger summary: ${triggerResult.message}")
                        } else {
                            println("[Queue] zero-segments: summary triggered for $sessionId")
                        }
                    } catch (e: Exception) {
                        println("[Queue] zero-segments: trigger threw: ${e.message}")
                    }
                } else if (!job.appendOnly) {
                    // True silence — mark the session as no-speech.
                    println("[Queue] No segments — marking server-side as no-speech")
                    try {
                        val r = historyRepository.markAsNoSpeech(sessionId)
                        if (r is Resource.Error) {
                            println("[Queue] zero-segments: failed to mark no-speech: ${r.message}")
                        } else {
                            println("[Queue] zero-segments: marked no-speech for $sessionId")
                        }
                    } catch (e: Exception) {
                        println("[Queue] zero-segments: markAsNoSpeech threw: ${e.message}")
                    }
                }
                // Mark the job completed with the reason
                updateJobStatus(sessionId, JobStatus.COMPLETED, if (job.appendOnly) "No speech in mic; using existing transcript" else "No speech detected")

                // Delete audio even when no segments found — file has been processed
                for (file in job.audioFiles) {
                    try {
                        if (file.exists() && file.delete()) println("[Queue] Deleted processed audio file (zero-segments): ${file.name}")
                    } catch (e: Exception) {
                        println("[Queue] Exception deleting file ${file.name} (zero-segments): ${e.message}")
                    }
                }
            }

        } catch (e: Exception) {
            // Any exception thrown after the status first moves to TRANSCRIBING ends up here. The
            // job is marked FAILED and the remote status becomes ERROR. Audio files are left in
            // place unless they were already deleted.
            println("[Queue] Job crashed $sessionId: ${e.message}")
            updateJobStatus(sessionId, JobStatus.FAILED, e.message)
            updateRemoteStatus(sessionId, "ERROR")
        }
    }

    private fun reportJobProgress(
        hasTriggeredSlowWarning: Ref.BooleanRef,
        processingStartTime: Long,
        audioDurationMs: Long,
        sessionId: String,
        progress: Int,
        stage: String
    ) {
        // Any stage other than "diarizing", including unknown ones, maps to TRANSCRIBING.
        val newStatus = when (stage) {
            "diarizing" -> JobStatus.DIARIZING
            else -> JobStatus.TRANSCRIBING
        }

        // Slow job detection, reported at most once per job
        if (!hasTriggeredSlowWarning.element && progress >= 5) {
            val elapsed = System.currentTimeMillis() - processingStartTime
            
            // Check only if more than 30 seconds have passed
            if (elapsed > 30_000) {
                var isTrulySlow = false
                if (audioDurationMs > 0) {
                    val processedAudioDurationMs = (audioDurationMs * (progress / 100.0))
                    // Real-time factor: elapsed wall time per millisecond of audio processed so
                    // far. A 600000 ms recording at 10% gives 60000 ms processed; 150000 ms
                    // elapsed gives 2.5, so the job is flagged. The progress >= 5 check keeps the
                    // divisor above zero.
                    val rtf = elapsed / processedAudioDurationMs
                    // We strictly trigger a warning only if RTF is very poor (> 2.0x)
                    if (rtf > 2.0) {
                        isTrulySlow = true
                        println("[Queue] Job $sessionId is slow (RTF: ${String.format("%.2f", rtf)}x > 2.0x, Progress: $progress%, AudioDuration: ${audioDurationMs}ms).")
                    }
                } else if (progress < 15 && elapsed > 90_000) { // Fallback: 1.5 mins for 15%
                    isTrulySlow = true
                    println("[Queue] Job $sessionId is taking too long for its progress (Elapsed: ${elapsed / 1000}s, Progress: $progress%).")
                }
                
                if (isTrulySlow) {
                    // The flag is set before the notification is launched, so later progress
                    // reports for this job skip the whole check.
                    hasTriggeredSlowWarning.element = true
                    _jobs.update { list ->
                        list.map {
                            if (it.sessionId == sessionId) {
                                it.copy(isSlow = true)
                            } else it
                        }
                    }

                    // We just crossed the slow threshold, send OS notification
                    val notificationManager = DesktopNotificationManager()
                    scope.launch {
                        notificationManager.showNotification(
                            title = "Processing Attention Needed",
                            message = "Recording processing is taking much longer than usual. Please check Settings > Processing if needed.",
                            isError = true
                        )
                    }
                }
            }
        }

        // This runs on every report, slow or not. copy keeps the isSlow value set above.
        _jobs.update { list ->
            list.map {
                if (it.sessionId == sessionId) {
                    it.copy(
                        status = newStatus, 
                        progress = progress
                    )
                } else it
            }
        }
    }

    /**
     * This is the same status update as reportJobProgress, without slow detection.
     */
    private fun reportJobStage(sessionId: String, progress: Int, stage: String) {
        val newStatus = when (stage) {
            "diarizing" -> JobStatus.DIARIZING
            else -> JobStatus.TRANSCRIBING
        }
        _jobs.update { list ->
            list.map { 
                if (it.sessionId == sessionId) {
                    it.copy(
                        status = newStatus, 
                        progress = progress
                    )
                } else it
            }
        }
    }
}
