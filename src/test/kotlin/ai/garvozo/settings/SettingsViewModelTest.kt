/*
 * Wires SettingsViewModel to an AppSettingsRepository on a JUnit temp directory and to a client
 * signed in through StandIn. The test waits for the language list to load, then dispatches two
 * intents and waits for state to show both changes. Finally it reads the values back through a
 * fresh repository on the same directory, which proves they were written to storage and not only
 * held in the view model.
 */
package ai.garvozo.settings

import ai.garvozo.StandIn
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.data.repository.LanguageRepository
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.settings.viewmodel.SettingsIntent
import ai.garvozo.feature.settings.viewmodel.SettingsViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals

class SettingsViewModelTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a switch and a summary language persist, picked from the server's languages`() = runBlocking {
        val client = StandIn.signedInClient().first
        val settings = AppSettingsRepository(dir)
        val history = HistoryRepository(client)
        val jobs = LocalProcessingManager(history, settings, SystemAudioUploadQueue(history, recordingsDir = File(dir, "recordings")))
        val vm = SettingsViewModel(settings, LanguageRepository(client), jobs)
        // Waits up to 10 s for more than one language entry. The first entry carries a null code,
        // and the server's codes follow it in the server's order.
        val loaded = withTimeout(10_000) { vm.state.first { it.languageUiModels.size > 1 } }
        assertEquals(listOf(null, "en", "pt"), loaded.languageUiModels.take(3).map { it.code })

        vm.dispatch(SettingsIntent.ToggleKeywordSound(false))
        vm.dispatch(SettingsIntent.SetFinalSummaryLanguage("pt"))
        // Waits until state shows both changes before reading from disk, so the reread does not
        // start before the intents have been handled.
        withTimeout(10_000) { vm.state.first { !it.keywordSoundEnabled && it.finalSummaryLanguage == "pt" } }

        // A second repository over the same directory can only see values that were persisted.
        val reread = AppSettingsRepository(dir)
        assertEquals(false, reread.keywordSoundEnabled.first())
        assertEquals("pt", reread.finalSummaryLanguage.first())
    }
}
