/*
 * Lists the states local transcription can be in for display: not supported, runtime or model
 * files missing, downloading, failed, needing an integrity check, or ready, with two ready
 * variants about the large model.
 */
package ai.garvozo.feature.record.view

/** State of local transcription, as the Record screen's status banner shows it. */
sealed interface WhisperLocalState {
    data object NotSupportedOnPlatform : WhisperLocalState
    data object RuntimeUnavailable : WhisperLocalState
    data object MissingModelFiles : WhisperLocalState
    data class Downloading(val percent: Int) : WhisperLocalState
    data class Error(val message: String) : WhisperLocalState
    data object RequiresIntegrityCheck : WhisperLocalState
    data object Ready : WhisperLocalState
    data object ReadyLargePending : WhisperLocalState
    data object ReadyLargeDownloaded : WhisperLocalState
}
