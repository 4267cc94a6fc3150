/*
 * Opens OAuth URLs for the Supabase UrlLauncher on the IO dispatcher. It tries each command from
 * browserOpenCommands in order and stops at the first process that starts. Next it tries
 * java.awt.Desktop. If neither works, it throws with the last error as the cause.
 */
@file:JvmName("BrowserUrlLauncherKt")

package ai.garvozo.auth

import io.github.jan.supabase.auth.UrlLauncher
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the OAuth URL in the system default browser. The OS-specific commands are tried first,
 * `Desktop` action BROWSE is the fallback.
 */
val RobustUrlLauncher: UrlLauncher =
    UrlLauncher { _, url ->
        withContext(Dispatchers.IO) {
            var lastError: Throwable? = null
            // A missing os.name becomes an empty string, which selects xdg-open.
            val os = System.getProperty("os.name").orEmpty()
            for (cmd in browserOpenCommands(url, os)) {
                try {
                    // Success only means the process started; its exit code is not checked.
                    ProcessBuilder(cmd).start()
                    return@withContext
                } catch (e: Throwable) {
                    lastError = e
                }
            }
            try {
                // Desktop is used only when both support checks pass, otherwise control falls
                // through to the throw.
                if (Desktop.isDesktopSupported() &&
                    Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
                ) {
                    Desktop.getDesktop().browse(URI(url))
                    return@withContext
                }
            } catch (e: Throwable) {
                lastError = e
            }
            throw IllegalStateException("Could not open the system browser for OAuth sign-in", lastError)
        }
    }

/**
 * Matching uses lowercase substrings, e.g. "Windows 11" becomes "windows 11" and contains "win",
 * giving rundll32 first and then cmd start, where the empty argument is the window title; "Mac OS
 * X" gives open.
 */
internal fun browserOpenCommands(url: String, osName: String): List<List<String>> {
    val os = osName.lowercase()
    return when {
        os.contains("win") ->
            listOf(
                listOf("rundll32", "url.dll,FileProtocolHandler", url),
                listOf("cmd", "/c", "start", "", url),
            )
        os.contains("mac") || os.contains("darwin") -> listOf(listOf("open", url))
        else -> listOf(listOf("xdg-open", url))
    }
}
