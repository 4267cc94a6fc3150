package ai.garvozo.onboarding

import ai.garvozo.StandIn
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.onboarding.service.BenchmarkService
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.util.StorageUtils
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OnboardingTest {
    private fun settingsDir(): File = Files.createTempDirectory("settings").toFile()

    @Test
    fun `calibration runs the engine on the bundled audio and stores the recommended model`() = runBlocking {
        val settings = AppSettingsRepository(settingsDir())
        val result = BenchmarkService(settings).runBenchmark()
        // The CPU run went through the engine stand-in; a failed run would read 999.
        assertTrue(result.rtfCpu < 999.0, "rtfCpu = ${result.rtfCpu}")
        assertTrue(WhisperLocalService.isModelAvailable(WhisperModel.Tiny))
        assertEquals(result.recommendedModel.name, settings.recommendedWhisperModel.first())
    }

    @Test
    fun `a model download from the models host lands in the models folder with progress reaching 1`() = runBlocking {
        StandIn.store // starts the stand-in that serves the model files
        StorageUtils.modelsDir.listFiles()?.forEach { it.delete() }
        val progress = WhisperLocalService.downloadModel(WhisperModel.Base).toList()
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        assertTrue(WhisperLocalService.isModelAvailable(WhisperModel.Base))
        val names = StorageUtils.modelsDir.list()!!.toSet()
        assertEquals(setOf("ggml-base.bin", WhisperLocalService.SegmentationModel.Pyannote30.fileName,
            WhisperLocalService.EmbeddingModel.NemoTitanetLarge.fileName), names)
    }

    @Test
    fun `finished onboarding is still finished for a new settings repository`() = runBlocking {
        val dir = settingsDir()
        assertEquals(false, AppSettingsRepository(dir).onboardingCompleted.first())
        AppSettingsRepository(dir).setOnboardingCompleted(true)
        assertTrue(File(dir, "settings.preferences_pb").length() > 0)
        assertEquals(true, AppSettingsRepository(dir).onboardingCompleted.first())
    }
}
