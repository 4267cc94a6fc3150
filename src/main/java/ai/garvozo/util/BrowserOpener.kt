package ai.garvozo.util

import java.awt.Desktop
import java.net.URI
import java.util.Locale

/**
 * Opens a URL in the user's default browser. Tried in order:
 *
 *  1. [Desktop.browse] if the JRE/JBR advertises `Desktop.Action.BROWSE`.
 *  2. Platform-native command (`open` / `xdg-open` / `cmd /c start`) via
 *     [Runtime.exec].
 *
 * Returns false when the URL can't be parsed or neither path succeeded.
 */
object BrowserOpener {
    fun open(url: String): Boolean {
        // An unparseable URL returns false before any browser or process is tried.
        val uri = try { URI(url) } catch (_: Throwable) { return false }

        val desktopOk =
            try {
                // Catching Throwable lets headless or unsupported desktop errors fall through to
                // the native command.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri)
                    true
                } else false
            } catch (_: Throwable) {
                false
            }
        if (desktopOk) return true

        // A missing os.name becomes empty and falls to xdg-open.
        val osName = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        val command = when {
            // Checked before "win", because "darwin" contains "win".
            osName.contains("mac") || osName.contains("darwin") -> arrayOf("open", url)
            // cmd treats these characters as operators; caret-escape them so the URL stays a single argument
            osName.contains("win") -> arrayOf("cmd", "/c", "start", "", url.replace(Regex("[&|<>^]")) { "^" + it.value })
            else -> arrayOf("xdg-open", url)
        }
        return try {
            // True means the process was launched; its exit status is not checked.
            Runtime.getRuntime().exec(command)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
