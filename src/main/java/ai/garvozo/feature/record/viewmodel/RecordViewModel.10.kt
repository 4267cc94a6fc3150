package ai.garvozo.feature.record.viewmodel

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.audio.CaptureHandle
import ai.garvozo.net.WsClient
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job

/**
 * Both helpers sit in the companion, so they can be called without a view model instance.
 */
class RecordViewModel : ViewModel() {

    /** One capture: its handle, running job and streamer, tagged with a label. */
    private data class Session(
        var handle: CaptureHandle? = null,
        var job: Job? = null,
        var streamer: WsClient.Streamer? = null,
        val label: String,
    )

    companion object {
        // System audio is uploaded after the recording only in cloud mode when it was
        // captured and not already streamed in realtime.
        @JvmStatic
        internal fun shouldUploadSystemAtEnd(
            mode: TranscriptionMode,
            audioSource: AudioSource,
            realtimeEnabled: Boolean,
        ): Boolean =
            mode == TranscriptionMode.Cloud &&
                (audioSource == AudioSource.System || audioSource == AudioSource.Both) &&
                !realtimeEnabled

        /**
         * Puts each segment on its own line with no trailing newline, so speakers 1 and 2 saying
         * "hi" and "yo" give "[Speaker 1] hi\n[Speaker 2] yo". An empty list gives an empty
         * string.
         */
        @JvmStatic
        internal fun formatPartialSummaryChunk(
            segments: List<TranscriptSegmentDto>,
        ): String =
            segments.joinToString("\n") { "[Speaker ${it.speakerId}] ${it.text}" }
    }
}
