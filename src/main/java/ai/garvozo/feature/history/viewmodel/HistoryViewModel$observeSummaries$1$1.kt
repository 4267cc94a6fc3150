package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.record.service.ProcessingJob
import ai.garvozo.util.StorageUtils

/**
 * Merges local job state into the server summary list: jobs that have not yet
 * completed on-device are rendered with their in-progress status; entries in
 * ERROR state are marked with `canRetry` when their local audio files still exist.
 */
internal fun HistoryViewModel.mergeLocalJobs(serverRes: Resource<List<SummaryDto>>, localJobs: List<ProcessingJob>): Resource<List<SummaryDto>> {
    if (serverRes is Resource.Success) {
        val updatedList = serverRes.data.map { item ->
            val localJob = localJobs.find { it.sessionId == item.sessionId }
            // A COMPLETED local job defers to the server's own status.
            if (localJob != null && localJob.status != ai.garvozo.feature.record.service.JobStatus.COMPLETED) {
                item.copy(
                    status = when (localJob.status) {
                        ai.garvozo.feature.record.service.JobStatus.PENDING, ai.garvozo.feature.record.service.JobStatus.TRANSCRIBING,
                        ai.garvozo.feature.record.service.JobStatus.DIARIZING -> "TRANSCRIBING_LOCAL"

                        ai.garvozo.feature.record.service.JobStatus.UPLOADING -> "UPLOADING_TRANSCRIPT"
                        // These ERROR entries skip the retry check below, because that branch runs
                        // only without an unfinished local job.
                        ai.garvozo.feature.record.service.JobStatus.FAILED,
                        ai.garvozo.feature.record.service.JobStatus.FILE_NOT_FOUND -> "ERROR"

                        // Never reached after the check above; listed only to keep the when
                        // exhaustive.
                        ai.garvozo.feature.record.service.JobStatus.COMPLETED -> item.status
                    },
                    progress = localJob.progress,
                    isInterrupted = localJob.isSlow
                )
            } else if (item.status == "ERROR" || item.error != null) {
                val recordingsDir = StorageUtils.recordingsDir
                val sysFile = java.io.File(recordingsDir, "session_${item.sessionId}_system.ogg")
                val micFile = java.io.File(recordingsDir, "session_${item.sessionId}_mic.ogg")
                // Either track is enough, but an empty file does not count: a 0-byte system file
                // with a 10-byte mic file still gives canRetry.
                val canRetry = (sysFile.exists() && sysFile.length() > 0) || (micFile.exists() && micFile.length() > 0)
                if (canRetry) item.copy(canRetry = true) else item
            } else {
                item
            }
        }
        // Keep the active date filter applied
        val filteredList = applyDateFilterToList(updatedList)
        return Resource.Success(filteredList)
    } else {
        // Loading and Error pass through without merging or date filtering.
        return serverRes
    }
}
