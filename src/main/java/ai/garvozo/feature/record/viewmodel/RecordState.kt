package ai.garvozo.feature.record.viewmodel

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.audio.AudioDevice
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.record.service.WhisperLocalService

/**
 * Every property has a default, so RecordState() alone is the idle starting state: not recording,
 * local transcription with the Base model, system audio, final summary on and partial summaries
 * off. As a data class it is changed through copy(), and equals compares every field, including
 * the transcript, detection and amplitude lists, element by element. Credit, plan and estimate
 * fields start as null rather than 0, so a 0 reads as a known empty value, not a missing one.
 */
data class RecordState(
    val isRecording: Boolean = false,
    val transcriptionMode: TranscriptionMode = TranscriptionMode.Local,
    val elapsedMs: Long = 0L,
    val audioSource: AudioSource = AudioSource.System,
    val realtimeEnabled: Boolean = false,
    val keywordSearchEnabled: Boolean = false,
    val summaryEnabled: Boolean = true,
    val transcripts: List<TranscriptSegmentDto> = emptyList(),
    val detections: List<Detection> = emptyList(),
    val showDetailsWindow: Boolean = false,
    val snackbarMessage: SnackbarMessage? = null,
    val availableMicrophones: List<AudioDevice> = emptyList(),
    val availableSystemDevices: List<AudioDevice> = emptyList(),
    val selectedMicDeviceId: String? = null,
    val selectedSystemDeviceId: String? = null,
    val dontShowAudioWarning: Boolean = false,
    val dontShowMacDndWarning: Boolean = false,
    val recordingConsentDontAskAgain: Boolean = false,
    val isMicTestWindowOpen: Boolean = false,
    val isSystemMac: Boolean = false,
    val speakerOverrides: Map<Int, String> = emptyMap(),
    val partialSummaries: List<PartialSummaryDto> = emptyList(),
    val partialSummariesEnabled: Boolean = false,
    val lastPartialGeneratedAtMs: Long? = null,
    val isGeneratingPartial: Boolean = false,
    val partialIntervalSeconds: Long? = null,
    val amplitudes: List<Float> = emptyList(),
    val micAmplitudes: List<Float> = emptyList(),
    val contextSummaryLanguage: String? = null,
    val finalSummaryLanguage: String? = null,
    val selectedLocalModel: WhisperLocalService.WhisperModel = WhisperLocalService.WhisperModel.Base,
    // Credit balance (null = unknown). `isUnlimitedCredits` marks an unlimited plan.
    val creditsAvailable: Int? = null,
    val creditsLimit: Int? = null,
    val creditsConsumed: Int? = null,
    val isUnlimitedCredits: Boolean = false,
    // Per-feature debit costs, keyed by feature name. Empty while unknown.
    val featureCosts: Map<String, Int> = emptyMap(),
    // Maximum continuous live-recording length for the user's plan. `null` = not yet known.
    val planMaxSessionSeconds: Int? = null,
    // Estimates of how much the user can still record/transcribe. `null` when unknown.
    val streamEstimateMinutes: Int? = null,
    val batchEstimateMinutes: Int? = null,
    val docsEstimateRemaining: Int? = null,
    val summariesEstimateRemaining: Int? = null,
    // True while a stopped recording is still being finalized.
    val isStopping: Boolean = false,
    // Whether the signed-in user is on a premium plan.
    val isPremium: Boolean = false,
    // True once the account information has been loaded for the signed-in session.
    val isAccountLoaded: Boolean = false,
    // When non-null, the session was finalized automatically rather than by the user;
    // `autoFinalizedDurationSeconds` carries the session length.
    val autoFinalizedReason: String? = null,
    val autoFinalizedDurationSeconds: Long? = null,
)
