package ai.garvozo.feature.record.service

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.telemetry.TelemetryService
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The part of the local processing queue that a recording hands its files to: [enqueue] queues a
 * PENDING [ProcessingJob] in [jobs]. Transcribing the queued jobs is LocalProcessingManager.kt's
 * worker, which replaces this file when it joins the build.
 */
class LocalProcessingManager(
    private val historyRepository: HistoryRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val systemAudioUploadQueue: SystemAudioUploadQueue,
    private val telemetryService: TelemetryService? = null,
) {
    private val _jobs = MutableStateFlow<List<ProcessingJob>>(emptyList())
    val jobs: StateFlow<List<ProcessingJob>> = _jobs.asStateFlow()

    fun enqueue(
        sessionId: String,
        audioFile: File,
        wantSummary: Boolean,
        modelId: String? = null,
        summaryLanguage: String? = null,
        extraAudioFiles: List<File> = emptyList(),
        appendOnly: Boolean = false,
        triggerSummaryAfter: Boolean = wantSummary,
        systemUploadAtEnd: Boolean = false,
    ) {
        _jobs.update {
            it + ProcessingJob(
                sessionId = sessionId,
                audioFile = audioFile,
                audioFiles = listOf(audioFile) + extraAudioFiles,
                status = JobStatus.PENDING,
                wantSummary = wantSummary,
                modelId = modelId,
                summaryLanguage = summaryLanguage,
                appendOnly = appendOnly,
                triggerSummaryAfter = triggerSummaryAfter,
                systemUploadAtEnd = systemUploadAtEnd,
            )
        }
    }
}
