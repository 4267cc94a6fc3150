package ai.garvozo.feature.record.viewmodel

import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.SessionStatus
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.notification.DesktopNotificationManager
import ai.garvozo.notification.NotificationSoundPlayer
import ai.garvozo.telemetry.TelemetryService
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RecordViewModel(
        private val appSettingsRepository: AppSettingsRepository,
        internal val historyRepository: HistoryRepository,
        private val localProcessingManager: LocalProcessingManager,
        private val authRepository: AuthRepository,
        private val systemAudioUploadQueue: SystemAudioUploadQueue,
        private val telemetryService: TelemetryService? = null
) : ViewModel() {
    companion object

    
    private val _state = MutableStateFlow(RecordState())
    val state: StateFlow<RecordState> = _state.asStateFlow()

    // Core State
    private val mic = Session(
        source = "mic"
    )

    private val system = Session(
        source = "system"
    )

    private var currentSessionId: String? = null
    private var timerJob: Job? = null
    private var startedAtMs: Long = 0L
    private var partialSummaryJob: Job? = null
    private var lastPartialEndAudioMs: Long = 0L

    private val liveTranscriptAccumulator = LiveTranscriptAccumulator(
        minSecondsPerFlush = 200,
        flushMs = 2000
    )

    private var sessionBalanceLimitSeconds: Int? = null
    private var hasWarnedBalanceFiveMinutes = false
    private var hasWarnedBalanceTwoMinutes = false
    private var hasStoppedByBalanceLimit = false
    private var hasHandledCaptureDeath = false
    /**
     * Fallback of 900 s (15 minutes), kept until the server interval loads and kept if that load
     * fails.
     */
    private var partialIntervalMs = 900_000L
    private val desktopNotificationManager = DesktopNotificationManager()
    private val notificationSoundPlayer = NotificationSoundPlayer()

    init {
        // Devices are fetched once right away; periodic polling starts later, after the interval
        // request completes.
        fetchDevices()
        observeSettings()
        checkSystem()
        
        viewModelScope.launch {
            authRepository.sessionStatus.collect { status ->
                val isSignedIn = status is SessionStatus.Authenticated
                // Any status other than Authenticated, including transitional ones, marks the user
                // as signed out.
                _state.update { it.copy(isSignedIn = isSignedIn) }
            }
        }
        
        viewModelScope.launch {
            authRepository.accountInfo.collect { accountInfo ->
                _state.update { s ->
                    s.copy(
                        freeLimitSeconds = accountInfo.freeLimitSeconds,
                        hasPaidMembership = accountInfo.hasPaidMembership,
                        stripeAccountEmail = accountInfo.email
                    )
                }
                // Every account update, including the first emission, triggers a usage refresh.
                // This is on top of the one sent at startup.
                dispatch(RecordIntent.RefreshUsage)
            }
        }
        
        viewModelScope.launch {
            dispatch(RecordIntent.RefreshUsage)
            val res = historyRepository.getPartialSummaryInterval()
            if (res is Resource.Success) {
                // The server value is in seconds. For example, 600 becomes 600_000 ms.
                partialIntervalMs = res.data.toLong() * 1000L
                _state.update { it.copy(partialSummarySeconds = res.data) }
            }
            // Device polling starts only once the summary interval has been loaded
            startDevicePolling()
        }
    }

    private fun checkSystem() {
        // A missing os.name becomes an empty string, so isMacOS is false.
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val isMac = os.contains("mac")
        _state.update { it.copy(isMacOS = isMac) }
    }

    private fun startDevicePolling() {
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled. The delay is also a cancellation
            // point.
            while (isActive) {
                if (shouldPollDevices(_state.value.isRecording)) {
                    fetchDevices()
                }
                // The 10 s wait runs even when a poll is skipped, so checks stay evenly spaced.
                delay(10_000L)
            }
        }
    }

}
