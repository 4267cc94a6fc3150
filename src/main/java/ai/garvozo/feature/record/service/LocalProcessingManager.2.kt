package ai.garvozo.feature.record.service

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocalProcessingManager(
    private val historyRepository: HistoryRepository,
    private val scope: CoroutineScope
) {
    private val _jobs = MutableStateFlow<List<ProcessingJob>>(emptyList())
    val jobs: StateFlow<List<ProcessingJob>> = _jobs.asStateFlow()

    /**
     * A single-thread view of the IO pool, so the worker never runs two jobs at once.
     */
    private val processDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    fun cancelJob(sessionId: String) {
        scope.launch {
            val currentJob = _jobs.value.find { it.sessionId == sessionId } ?: return@launch
            println("[Queue] Canceling job for session $sessionId")

            when (currentJob.status) {
                JobStatus.PENDING, JobStatus.TRANSCRIBING, JobStatus.DIARIZING, JobStatus.UPLOADING -> {
                    // currentJob is the snapshot taken before this update, so the native-stop
                    // check below still sees TRANSCRIBING or DIARIZING.
                    updateJobStatus(sessionId, JobStatus.FAILED, "Canceled by user")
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

    init {
        // This init sits below the property initializers because they run in declaration order.
        // Placed above them, the worker would start before _jobs and processDispatcher are set.
        startWorker()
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
        // Cancels the injected scope, which stops the worker and every other coroutine launched in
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
}
