/*
 * Defines the closed set of events the record screen can send, each a data class carrying its
 * argument or a data object when it needs none, so a when over RecordIntent can be exhaustive.
 */
package ai.garvozo.feature.record.viewmodel

/**
 * User-initiated events for the record screen.
 */
public sealed class RecordIntent {
    public data class SetAudioSource(val source: AudioSource) : RecordIntent()
    public data class ToggleRealtime(val enabled: Boolean) : RecordIntent()
    public data class ToggleKeywordSearch(val enabled: Boolean) : RecordIntent()
    public data class TogglePartialSummaries(val enabled: Boolean) : RecordIntent()
    /**
     * Unlike the toggles above, this carries no flag, so one shared instance stands for every
     * request.
     */
    public data object RequestManualPartial : RecordIntent()
    public data class ToggleSummary(val enabled: Boolean) : RecordIntent()
    /**
     * Nothing here checks the keywords, so an empty list or duplicates pass through unchanged.
     */
    public data class Start(val keywords: List<String>) : RecordIntent()
    public data object Stop : RecordIntent()
    public data object OpenDetailsWindow : RecordIntent()
    public data object CloseDetailsWindow : RecordIntent()
    /**
     * The message defaults to null, so ClearSnackbar() can be sent without naming one.
     */
    public data class ClearSnackbar(val message: SnackbarMessage? = null) : RecordIntent()
    public data class SetMicDevice(val deviceId: String) : RecordIntent()
    public data class SetSystemDevice(val deviceId: String) : RecordIntent()
    public data class SetDontShowAudioWarning(val dontShow: Boolean) : RecordIntent()
    public data class SetDontShowMacDndWarning(val dontShow: Boolean) : RecordIntent()
    public data class SetRecordingConsentDontAskAgain(val dontAsk: Boolean) : RecordIntent()
    /**
     * speakerId has no range check and name is not validated here.
     */
    public data class UpdateSpeakerName(val speakerId: Int, val name: String) : RecordIntent()
    public data object OpenMacSettings : RecordIntent()

    /** Switch the user's transcription-mode preference. */
    public data class SetTranscriptionMode(val mode: TranscriptionMode) : RecordIntent()

    /** Request a fresh usage snapshot. */
    public data object RefreshUsage : RecordIntent()

    /** Dismiss the auto-finalized banner. */
    public data object DismissAutoFinalizedBanner : RecordIntent()
}
