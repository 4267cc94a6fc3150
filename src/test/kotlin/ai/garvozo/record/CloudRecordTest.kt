/*
 * Runs RecordViewModel end to end in Cloud mode against the StandIn store. Each test creates a new
 * paid user, signs in with an emailed code, and gets a view model set to Cloud, system audio,
 * realtime and keyword search. Before any test, the companion swaps AudioCapture's capturer for
 * one that runs a generated shell script, and it restores the old capturer after all tests. Each
 * test then dispatches intents and waits on the state flow with a timeout. It checks either the
 * meeting records the StandIn store keeps or the snackbar the view model raises when a stream is
 * refused.
 */
package ai.garvozo.record

import ai.garvozo.StandIn
import ai.garvozo.audio.AudioCapture
import ai.garvozo.audiocapture.RustAudioCapturer
import ai.garvozo.auth.AccountCacheService
import ai.garvozo.auth.SupabaseAuthRepository
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.feature.record.viewmodel.TranscriptionMode
import ai.garvozo.net.WsClient
import androidx.lifecycle.ViewModelStore
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.snackbar_max_concurrent_sessions
import garvozo.composeapp.generated.resources.snackbar_quota_exceeded
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.koin.core.context.stopKoin

/** Cloud recordings through the Record view model, on a paid account, capturing the shipped speech sample. */
class CloudRecordTest {
    companion object {
        /**
         * Every view model a test builds goes in here, so clearing it in stop() ends them all with
         * the class.
         */
        private val viewModels = ViewModelStore()
        /**
         * The capturer in place before start(), kept so stop() can put it back for other test
         * classes.
         */
        private lateinit var before: RustAudioCapturer

        @JvmStatic
        @BeforeAll
        fun start() {
            StandIn.startSignIn()
            // The engine's audio commands go to the capture stand-in, its device playing the speech sample.
            val speech = File("src/main/resources/composeResources/garvozo.composeapp.generated.resources/files/benchmark_audio.wav").absolutePath
            val bin = File("stubs/bin").absolutePath
            // A temporary executable script exports GARVOZO_CAPTURE_WAV and then dispatches on its
            // first argument. The commands capture, devices, play and play-test go to
            // loomfyd-capture in stubs/bin, and anything else goes to loomfyd there. The paths are
            // quoted so they survive spaces.
            val engine = Files.createTempFile("loomfyd", "").toFile().apply {
                writeText("#!/bin/sh\nexport GARVOZO_CAPTURE_WAV='$speech'\ncase \"$1\" in capture|devices|play|play-test) exec '$bin/loomfyd-capture' \"$@\" ;; *) exec '$bin/loomfyd' \"$@\" ;; esac\n")
                setExecutable(true)
            }
            before = AudioCapture.capturerImplementation
            // The capturer asks its lambda for the executable each time, and here it always gets
            // the script written above.
            AudioCapture.capturerImplementation = RustAudioCapturer { engine }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Order matters: the capturer goes back first, then the view models are cleared, then
            // Koin is stopped.
            AudioCapture.capturerImplementation = before
            viewModels.clear()
            stopKoin()
        }
    }

    /** A signed-in user with a PRO account (made paid here, as only test code may) and its view model in Cloud mode. */
    private suspend fun cloudViewModel(): Pair<RecordViewModel, String> {
        val auth = SupabaseAuthRepository(cacheService = AccountCacheService(Files.createTempDirectory("account").toFile()))
        // nanoTime keeps each email unique, since every test adds users to the same store.
        val email = "cloud-${System.nanoTime()}@example.com"
        val user = StandIn.store.createUser(email, "email")
        // The account is made paid before sign-in, so the first account the view model loads is
        // already PRO with 500 credits.
        StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = 500; creditsLimit = 500; hasPaidMembership = true }
        auth.sendEmailOtp(email)
        // The one-time code is read from the store's outbox; getValue throws if no mail was sent
        // to this address.
        auth.verifyEmailOtp(email, StandIn.store.outbox.getValue(email).code)
        val history = HistoryRepository(StandIn.signedInClient().first)
        val settings = AppSettingsRepository(Files.createTempDirectory("settings").toFile())
        val uploads = SystemAudioUploadQueue(history)
        val vm = RecordViewModel(settings, history, LocalProcessingManager(history, settings, uploads), auth, uploads)
        viewModels.put(email, vm)
        // This waits for premium before asking for Cloud, because on a free account Cloud is
        // refused and the mode stays Local (as RecordTest shows).
        vm.await { it.isAccountLoaded && it.isPremium }
        vm.dispatch(RecordIntent.SetTranscriptionMode(TranscriptionMode.Cloud))
        vm.dispatch(RecordIntent.SetAudioSource(AudioSource.System))
        vm.dispatch(RecordIntent.ToggleRealtime(true))
        vm.dispatch(RecordIntent.ToggleKeywordSearch(true))
        return vm to user.id
    }

    /**
     * Returns the first state that passes check, starting with the current value. After seconds ×
     * 1000 ms (40 gives 40000 ms) it throws a timeout and the test fails.
     */
    private suspend fun RecordViewModel.await(seconds: Long = 15, check: (RecordState) -> Boolean) =
        withTimeout(seconds * 1000) { state.first(check) }

    @Test
    fun `a live cloud recording shows the transcript as it comes and the keywords found in it, and keeps a speaker renamed during it`() = runBlocking(Dispatchers.Main) {
        val (vm, userId) = cloudViewModel()
        val keywords = listOf("the", "body", "wheel")
        vm.dispatch(RecordIntent.Start(keywords))
        // This waits up to 40 s until at least one transcript and one keyword detection have both
        // arrived while recording.
        val live = vm.await(40) { it.transcripts.isNotEmpty() && it.detections.isNotEmpty() }
        assertTrue(live.isRecording)
        // Each detection must name one of the three keywords, and its phrase must equal the text
        // of some transcript.
        assertTrue(live.detections.all { d -> d.keyword in keywords && live.transcripts.any { it.text == d.phrase } })
        // The speaker is renamed while the stream is still open, so the name has to reach the
        // stored meeting after it completes.
        vm.dispatch(RecordIntent.UpdateSpeakerName(0, "Ana"))
        vm.dispatch(RecordIntent.Stop)
        // Stop takes effect at once: the state is read straight after dispatch, with no waiting.
        assertFalse(vm.state.value.isRecording)
        val session = withTimeout(15_000) {
            // The store is polled every 100 ms until this user has a COMPLETED meeting. single
            // then fails if the user has more than one meeting.
            while (StandIn.store.meetings.values.none { it.userId == userId && it.status == "COMPLETED" }) delay(100)
            StandIn.store.meetings.values.single { it.userId == userId }
        }
        assertTrue(session.segments.isNotEmpty() && session.matches.isNotEmpty())
        // The stored speaker names are keyed by the speaker id as a string, so 0 becomes "0".
        withTimeout(15_000) { while (session.speakerNames["0"] != "Ana") delay(100) }
    }

    @Test
    fun `a second recording while one streams is refused with its snackbar and stops`() = runBlocking(Dispatchers.Main) {
        val (vm, userId) = cloudViewModel()
        // This finds the user's access token by searching the token map for a value equal to the
        // user id; first throws if there is none.
        val token = StandIn.store.accessTokens.entries.first { it.value == userId }.key
        // Another session of the same user, streaming from elsewhere.
        val other = launch(Dispatchers.IO) {
            WsClient.openCaptureStream(
                scope = this, source = "system", sampleRate = 16000, channels = 1, taskId = UUID.randomUUID().toString(),
                keywordsForSession = emptyList(), onKeyword = { _, _ -> }, enableSummariesAndKeywords = false, summaryLanguage = "en",
                enableDiarization = false, streamRealtime = false, transcriptionPresetId = "cloud", accessToken = token,
                onServerError = {}, onTranscript = null, onAutoFinalize = { _, _ -> }, recordingStartTimeMs = null,
                telemetryDeviceId = null, workspaceId = null, uploadAtEnd = false,
            )
        }
        // The second Start only counts as concurrent once the store lists an open stream for this
        // user, hence this poll every 50 ms.
        withTimeout(5_000) { while (StandIn.store.openStreams.none { it.first == userId }) delay(50) }
        vm.dispatch(RecordIntent.Start(emptyList()))
        vm.await { it.snackbarMessage == SnackbarMessage.Res(Res.string.snackbar_max_concurrent_sessions) }
        vm.await { !it.isRecording }
        other.cancel()
    }

    @Test
    fun `a stream the server refuses for quota stops the recording with its snackbar`() = runBlocking(Dispatchers.Main) {
        val (vm, userId) = cloudViewModel()
        // The credits ran out after the account was read.
        StandIn.store.account(userId).creditsAvailable = 0
        vm.dispatch(RecordIntent.Start(emptyList()))
        vm.await { it.snackbarMessage == SnackbarMessage.Res(Res.string.snackbar_quota_exceeded) && !it.isRecording }
        // Without this, the test would return the RecordState from await, and JUnit Jupiter does
        // not run test methods that return a value.
        Unit
    }
}
