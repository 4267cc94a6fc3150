/*
 * Covers local-model setup: BenchmarkService calibration, a model download through
 * ModelSelectionViewModel, and two Compose UI flows over OnboardingScreen and
 * ModelSelectionScreen. Each test gets its own settings directory, but the models folder from
 * StorageUtils.modelsDir is shared, so tests that rely on its contents empty it first. The UI
 * tests find controls by visible text or content description, then wait on view model state or on
 * a flag set in a callback.
 */
package ai.garvozo.onboarding

import ai.garvozo.StandIn
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.onboarding.service.BenchmarkService
import ai.garvozo.feature.onboarding.view.OnboardingScreen
import ai.garvozo.feature.settings.view.ModelSelectionScreen
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.feature.settings.viewmodel.ModelSelectionIntent
import ai.garvozo.feature.settings.viewmodel.ModelSelectionViewModel
import ai.garvozo.util.StorageUtils
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OnboardingTest {
    /**
     * A new directory per call keeps stored settings from carrying between tests.
     */
    private fun settingsDir(): File = Files.createTempDirectory("settings").toFile()

    @Test
    fun `calibration runs the engine on the bundled audio and stores the recommended model`() = runBlocking {
        val settings = AppSettingsRepository(settingsDir())
        val result = BenchmarkService(settings).runBenchmark()
        // The CPU run went through the engine stand-in; a failed run would read 999.
        assertTrue(result.rtfCpu < 999.0, "rtfCpu = ${result.rtfCpu}")
        // Calibration leaves the Tiny model available.
        assertTrue(WhisperLocalService.isModelAvailable(WhisperModel.Tiny))
        // The recommendation is saved by model name.
        assertEquals(result.recommendedModel.name, settings.recommendedWhisperModel.first())
    }

    @Test
    fun `a model downloaded from the settings lands in the models folder with progress reaching 1`() = runBlocking {
        StandIn.store // starts the stand-in that serves the model files
        // Emptying the folder forces a real download and lets the final listing hold only what
        // this download fetched.
        StorageUtils.modelsDir.listFiles()?.forEach { it.delete() }
        val settings = AppSettingsRepository(settingsDir())
        val viewModel = ModelSelectionViewModel(settings, BenchmarkService(settings))
        viewModel.dispatch(ModelSelectionIntent.DownloadModel(WhisperModel.Base))
        val state = withTimeout(30_000) { viewModel.state.first { "Base" in it.downloadedModels } }
        // Progress is kept per model name and must end at exactly 1.
        assertEquals(1f, state.downloadProgress["Base"])
        assertTrue(WhisperLocalService.isModelAvailable(WhisperModel.Base))
        // Downloading Base also fetches the segmentation and embedding files, three files in all.
        assertEquals(setOf("ggml-base.bin", WhisperLocalService.SegmentationModel.Pyannote30.fileName,
            WhisperLocalService.EmbeddingModel.NemoTitanetLarge.fileName), StorageUtils.modelsDir.list()!!.toSet())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `onboarding goes through the pages, the local AI intro and the calibration, and stays finished`() = runComposeUiTest {
        val dir = settingsDir()
        val settings = AppSettingsRepository(dir)
        val viewModel = ModelSelectionViewModel(settings, BenchmarkService(settings))
        // This flag is set only after the completion setting is written, so waiting on it means
        // the write has finished.
        var finished = false
        setContent {
            val scope = rememberCoroutineScope()
            // Finishing is stored as the router does it.
            OnboardingScreen(onFinish = { scope.launch { settings.setOnboardingCompleted(true); finished = true } },
                viewModel = viewModel, benchmarkService = BenchmarkService(settings))
        }
        // Next and Back move one page each way, checked by each page's title text; Skip and
        // Continue then lead on to onFinish.
        onNodeWithText("Next").performClick()
        onNodeWithText("Live transcription").assertExists()
        onNodeWithText("Back").performClick()
        onNodeWithText("Smart summaries").assertExists()
        onNodeWithText("Skip").performClick()
        onNodeWithText("Continue").performClick()
        // The wait allows 60 s because the flow runs calibration before finishing.
        waitUntil(timeoutMillis = 60_000) { finished }
        // A new repository on the same directory reads the flag from disk, not from memory.
        assertEquals(true, runBlocking { AppSettingsRepository(dir).onboardingCompleted.first() })
        assertTrue(File(dir, "settings.preferences_pb").length() > 0)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a downloaded model is selected and saved, and only a model not in use can be deleted`() = runComposeUiTest {
        StorageUtils.modelsDir.listFiles()?.forEach { it.delete() }
        // Placeholder files under the model file names make both models count as downloaded
        // without a download.
        listOf(WhisperModel.Tiny, WhisperModel.Base).forEach { File(StorageUtils.modelsDir, it.fileName).writeText("placeholder") }
        val settings = AppSettingsRepository(settingsDir())
        val viewModel = ModelSelectionViewModel(settings, BenchmarkService(settings))
        setContent { ModelSelectionScreen(viewModel, onContinue = {}, allowDelete = true) }
        waitUntil { viewModel.state.value.downloadedModels.size == 2 }
        onNodeWithText("Tiny").performClick()
        onNodeWithText("Continue").performClick()
        waitUntil { viewModel.state.value.selectedModel == WhisperModel.Tiny.id }
        // With auto-advance off, the message is checked exactly 500 ms after the click instead of
        // after the UI goes idle.
        mainClock.autoAdvance = false
        // Row 0 is Tiny, just selected and in use, so deletion is refused.
        onAllNodesWithContentDescription("Delete model")[0].performClick()
        mainClock.advanceTimeBy(500)
        onNodeWithText("This model is in use and cannot be deleted.").assertExists()
        mainClock.autoAdvance = true
        // Row 1 is Base, and deleting it also needs the dialog's Delete.
        onAllNodesWithContentDescription("Delete model")[1].performClick()
        onNodeWithText("Delete").performClick()
        waitUntil { !WhisperLocalService.isModelAvailable(WhisperModel.Base) }
        assertTrue(WhisperLocalService.isModelAvailable(WhisperModel.Tiny))
    }
}
