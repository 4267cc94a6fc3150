package ai.garvozo.feature.record.service

import ai.garvozo.notification.DesktopNotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlin.jvm.internal.Ref

class LocalProcessingManager {
    /**
     * With SupervisorJob, one failed notification coroutine does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _jobs = MutableStateFlow<List<ProcessingJob>>(emptyList())
    
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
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
                        progressPercent = progress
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
                        progressPercent = progress
                    )
                } else it
            }
        }
    }
}
