package ai.garvozo

import ai.garvozo.auth.supabase
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.util.StorageUtils
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.awaitApplication
import io.github.jan.supabase.auth.auth
import java.awt.Window
import java.awt.event.WindowEvent
import java.io.File
import javax.accessibility.Accessible
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import kotlin.test.Test

/**
 * The program as main() starts it (the shell's app body: Koin with appModule, services, the window,
 * the router) against the stand-in; the window's texts are read through its accessibility tree.
 */
class StartTest {
    private fun texts(a: Accessible?): List<String> = a?.accessibleContext?.let { c ->
        listOfNotNull(c.accessibleName) + (0 until c.accessibleChildrenCount).flatMap { texts(c.getAccessibleChild(it)) }
    }.orEmpty()

    private suspend fun awaitText(text: String) = withTimeout(60_000) {
        while (Window.getWindows().filterIsInstance<ComposeWindow>().none { w -> texts(w).any { text in it } }) delay(200)
    }

    @Test
    fun `the window opens on the onboarding at a first run and on the login screen once onboarding and a model are done`() = runBlocking {
        StandIn.store
        // A first run: no settings, and no session a former run or test left behind.
        File(StorageUtils.appDataDir, "settings.preferences_pb").delete()
        supabase.auth.awaitInitialization()
        supabase.auth.clearSession()
        val app = launch(Dispatchers.Default) { awaitApplication(content = ComposableSingletons.appContent) }
        try {
            awaitText("Smart summaries")
            val settings = GlobalContext.get().get<AppSettingsRepository>()
            settings.setOnboardingCompleted(true)
            settings.setSelectedWhisperModel(WhisperModel.Tiny.id)
            awaitText("Sign in or create an account to continue.")
            // Idle (no recording, no local job), closing the window ends the program at once.
            Window.getWindows().filterIsInstance<ComposeWindow>().forEach { w ->
                SwingUtilities.invokeLater { w.dispatchEvent(WindowEvent(w, WindowEvent.WINDOW_CLOSING)) }
            }
            withTimeout(10_000) { app.join() }
        } finally {
            app.cancel()
            stopKoin()
        }
    }
}
