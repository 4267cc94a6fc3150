/*
 * Runs RecordViewModel with the real capture path, and the record screen through a Compose UI
 * test. AudioCapture uses the loomfyd copy in the test resources for the whole class. Each test
 * signs in a new user with a chosen plan and credits, and builds a view model with its own
 * LocalProcessingManager, kept together in a Rig so the queued jobs can be inspected. The tests
 * check the OGG a local recording leaves, how a dying capture process surfaces, how Cloud is
 * refused or taken by plan, and how credits gate Start.
 */
package ai.garvozo.record

import ai.garvozo.StandIn
import ai.garvozo.audio.AudioCapture
import ai.garvozo.audio.CaptureStreamClosedException
import ai.garvozo.audiocapture.CaptureProcessDiedException
import ai.garvozo.audiocapture.RustAudioCapturer
import ai.garvozo.auth.AccountCacheService
import ai.garvozo.auth.SupabaseAuthRepository
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.keywords.data.KeywordListsRepositoryImpl
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.view.RecordFeatureScreen
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.feature.record.viewmodel.TranscriptionMode
import ai.garvozo.feature.usage.canAfford
import ai.garvozo.ui.components.LoadingHandler
import ai.garvozo.ui.components.LocalLoadingHandler
import ai.garvozo.util.StorageUtils
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.capture_lost_notif_message_mic
import garvozo.composeapp.generated.resources.premium_required_cloud
import garvozo.composeapp.generated.resources.snackbar_insufficient_cloud_credits
import garvozo.composeapp.generated.resources.snackbar_local_summary_no_credits
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.koin.core.context.stopKoin
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

// On the Main (Swing) thread, as the screens drive the view model.
class RecordTest {
    /**
     * Sets up and tears down the capturer and the view models once for the whole class.
     */
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            StandIn.startSignIn()
            // The engine's audio commands through the test copy that dispatches to the capture stand-in.
            AudioCapture.capturerImplementation = RustAudioCapturer { File("src/test/resources/record/loomfyd") }
        }

        /** Holds the view models, so their device polling ends with the class. */
        private val viewModels = ViewModelStore()

        @JvmStatic
        @AfterAll
        fun stop() {
            viewModels.clear()
            stopKoin()
        }
    }

    /**
     * Pairs the view model with the LocalProcessingManager it was given, so a test can read the
     * jobs a recording queued.
     */
    private class Rig(val vm: RecordViewModel, val local: LocalProcessingManager)

    /**
     * A view model of a newly signed-in user whose account has loaded. Only a test makes an account
     * paid, here before the user signs in, so every account answer tells the same.
     */
    private suspend fun signedIn(plan: String = "FREE", credits: Int = 0): Rig {
        val auth = SupabaseAuthRepository(cacheService = AccountCacheService(Files.createTempDirectory("account").toFile()))
        val email = "rec-${System.nanoTime()}@example.com"
        /**
         * The nanoTime email gives a new user on each call, since the store is shared across
         * tests.
         */
        StandIn.store.account(StandIn.store.createUser(email, "email").id).apply { this.plan = plan; creditsAvailable = credits; creditsLimit = 100 }
        auth.sendEmailOtp(email)
        auth.verifyEmailOtp(email, StandIn.store.outbox.getValue(email).code)
        val history = HistoryRepository(StandIn.signedInClient().first)
        val settings = AppSettingsRepository(Files.createTempDirectory("settings").toFile())
        val uploads = SystemAudioUploadQueue(history)
        val local = LocalProcessingManager(history, settings, uploads)
        val vm = RecordViewModel(settings, history, local, auth, uploads).also { viewModels.put(email, it) }
        /**
         * This only waits for the account to load. Tests that need premium wait for isPremium
         * themselves.
         */
        vm.await { it.isAccountLoaded }
        return Rig(vm, local)
    }

    /**
     * Returns the first state, current value included, that passes check, or fails after 15 s.
     */
    private suspend fun RecordViewModel.await(check: (RecordState) -> Boolean) =
        withTimeout(15_000) { state.first(check) }

    /** Runs [block] with a local model in place, as a local recording needs; its contents are not read. */
    private fun <T> withLocalModel(block: () -> T): T {
        val model = File(StorageUtils.modelsDir, WhisperLocalService.WhisperModel.Base.fileName)
        // A model is written only when none at all is available. If one is already present, placed
        // is false and nothing is written or deleted.
        val placed = WhisperLocalService.WhisperModel.entries.none(WhisperLocalService::isModelAvailable)
        if (placed) model.writeBytes(ByteArray(16))
        // The finally block removes only the file this call wrote, even when block throws.
        try { return block() } finally { if (placed) model.delete() }
    }

    @Test
    fun `a local mic recording leaves an ogg as long as the capture ran`() = withLocalModel { runBlocking(Dispatchers.Main) {
        val rig = signedIn()
        val vm = rig.vm
        // A new settings folder leaves the mode at Local.
        assertEquals(TranscriptionMode.Local, vm.state.value.transcriptionMode)
        vm.dispatch(RecordIntent.SetAudioSource(AudioSource.Mic))
        // Timing starts before Start, so the wall time bounds the length of the capture from
        // above.
        val started = System.nanoTime()
        vm.dispatch(RecordIntent.Start(emptyList()))
        // Amplitudes show that audio is flowing before the 2.5 s wait starts.
        vm.await { it.isRecording && it.amplitudes.isNotEmpty() }
        delay(2_500)
        vm.dispatch(RecordIntent.Stop)
        val wallSeconds = (System.nanoTime() - started) / 1e9
        assertFalse(vm.state.value.isRecording)

        // The queue takes the files once the session is prepared at the stand-in.
        val job = withTimeout(10_000) { rig.local.jobs.first { it.isNotEmpty() } }.single()
        assertTrue(job.audioFile.name.matches(Regex("session_${job.sessionId}_mic\\.ogg")))
        // Both sides are made canonical so that symbolic links in the folder paths do not make
        // equal folders differ.
        assertEquals(StorageUtils.recordingsDir.canonicalFile, job.audioFile.parentFile.canonicalFile)
        // soxi -D prints the duration in seconds; it is trimmed of its newline and parsed.
        val seconds = ProcessBuilder("soxi", "-D", job.audioFile.path).start().inputStream.reader().readText().trim().toDouble()
        // The capture started after the process came up and ran until stopped, at real-time pace.
        assertTrue(seconds > 2.5 && seconds <= wallSeconds, "ogg of $seconds s for $wallSeconds s of recording")
    } }

    @Test
    fun `a capture process that dies stops the recording with its exit code and stderr`() = withLocalModel { runBlocking(Dispatchers.Main) {
        // The capture stand-in without GARVOZO_CAPTURE_WAV has no device: it exits 3 at once.
        val testCopy = AudioCapture.capturerImplementation
        // Run directly, without the variable the wrapper sets, the capture process has no device.
        AudioCapture.capturerImplementation = RustAudioCapturer { File("stubs/bin/loomfyd-capture") }
        try {
            val handle = AudioCapture.startCapture(0).getOrThrow()
            val closed = withTimeout(10_000) {
                // Chunks of up to 3200 bytes are read every 10 ms until one read fails. Each read
                // returns a non-null Result, so the sequence only ends at that failure or the 10 s
                // timeout.
                generateSequence { AudioCapture.readChunk(handle, ByteArray(3200)) }.asFlow()
                    .onEach { delay(10) }.first { it.isFailure }.exceptionOrNull()
            }
            // The stream-closed error must wrap a process-died error carrying exit code 3 and the
            // stderr tail. The !! fails the test if there is no tail.
            val died = assertIs<CaptureStreamClosedException>(closed).cause
            assertIs<CaptureProcessDiedException>(died)
            assertEquals(3, died.exitCode)
            assertTrue(died.stderrTail!!.contains("no capture device"))

            // The same dying capture is then driven through the view model, which must show the
            // mic capture-lost snackbar and stop.
            val vm = signedIn().vm
            vm.dispatch(RecordIntent.SetAudioSource(AudioSource.Mic))
            vm.dispatch(RecordIntent.Start(emptyList()))
            val lost = vm.await { it.snackbarMessage == SnackbarMessage.Res(Res.string.capture_lost_notif_message_mic) }
            assertFalse(lost.isRecording)
        } finally {
            // The wrapper is restored so the later tests capture the speech sample again.
            AudioCapture.capturerImplementation = testCopy
        }
    } }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the record screen refuses cloud on a free account, starts and stops a system recording`() = withLocalModel {
        runComposeUiTest {
            // The sign-in helper suspends, so it runs to completion on the Main thread before the
            // content is set.
            val rig = runBlocking(Dispatchers.Main) { signedIn() }
            val keywords = KeywordListsViewModel(KeywordListsRepositoryImpl(StandIn.signedInClient().first))
            // As MainScreen hosts it, with a loading handler to block the screen on.
            val handler = object : LoadingHandler { override fun registerLoading() {}; override fun unregisterLoading() {} }
            setContent {
                CompositionLocalProvider(LocalLoadingHandler provides handler) {
                    RecordFeatureScreen(rig.vm, keywords, onShowSystemTestDialog = {}, onShowMicTestDialog = {})
                }
            }
            // On this FREE account the click must raise premium_required_cloud and leave the mode
            // at Local.
            onNodeWithText("Cloud").performClick()
            waitUntil(timeoutMillis = 5_000) { rig.vm.state.value.snackbarMessage == SnackbarMessage.Res(Res.string.premium_required_cloud) }
            assertEquals(TranscriptionMode.Local, rig.vm.state.value.transcriptionMode)

            // More than one node can carry this text, and the first is clicked.
            onAllNodesWithText("START RECORDING")[0].performClick()
            waitUntil(timeoutMillis = 10_000) { rig.vm.state.value.amplitudes.isNotEmpty() }
            onNodeWithText("Stop").performClick()
            waitUntil(timeoutMillis = 10_000) { !rig.vm.state.value.isRecording }
            // The audio source is never set here, so the queued job holds the system track, which
            // must be non-empty.
            waitUntil(timeoutMillis = 10_000) { rig.local.jobs.value.isNotEmpty() }
            val job = rig.local.jobs.value.single()
            assertTrue(job.audioFile.name.endsWith("_system.ogg") && job.audioFile.length() > 0)
        }
    }

    @Test
    fun `cloud is taken on a paid account`() = runBlocking(Dispatchers.Main) {
        val paid = signedIn(plan = "PRO").vm
        // signedIn only waits for the account to load, so this also waits for the PRO plan to
        // show.
        paid.await { it.isPremium }
        paid.dispatch(RecordIntent.SetTranscriptionMode(TranscriptionMode.Cloud))
        // The mode is read straight after dispatch, so on a paid account the switch happens at
        // once.
        assertEquals(TranscriptionMode.Cloud, paid.state.value.transcriptionMode)
    }

    @Test
    fun `the credits gate starting`() = runBlocking(Dispatchers.Main) {
        // An amount equal to the cost passes and one credit short fails; isUnlimited passes even
        // with 0.
        assertTrue(canAfford(16, 16))
        assertFalse(canAfford(15, 16))
        assertTrue(canAfford(0, 16, isUnlimited = true))

        // A local recording with its summary costs 16 credits, Cloud without live transcription 8
        // a minute: 7 pay for neither.
        val vm = signedIn(plan = "PRO", credits = 7).vm
        // The account must show both PRO and 7 credits before the gate is tested.
        vm.await { it.isPremium && it.creditsAvailable == 7 }
        vm.dispatch(RecordIntent.ToggleSummary(true))
        vm.dispatch(RecordIntent.Start(emptyList()))
        // The snackbar is read right after Start, so the check is synchronous: Local mode with a
        // summary is refused first.
        assertEquals(SnackbarMessage.Res(Res.string.snackbar_local_summary_no_credits), vm.state.value.snackbarMessage)
        vm.dispatch(RecordIntent.SetTranscriptionMode(TranscriptionMode.Cloud))
        vm.dispatch(RecordIntent.Start(emptyList()))
        // Switching to Cloud is allowed on PRO, but Start is refused again, this time for Cloud
        // credits.
        assertEquals(SnackbarMessage.Res(Res.string.snackbar_insufficient_cloud_credits), vm.state.value.snackbarMessage)
        assertFalse(vm.state.value.isRecording)
    }
}
