package ai.garvozo.util

import java.awt.Desktop
import java.net.URI

/**
 * Best-effort "open this URL in the user's default browser." Tries
 * [Desktop.browse] first and falls back to running `xdg-open`.
 *
 * Returns true if either path appeared to succeed. Errors are
 * swallowed.
 */
fun openInBrowser(url: String): Boolean {
    // Any exception from the Desktop call falls through to the xdg-open fallback.
    return try {
        // No isSupported check here, so unsupported desktops throw and reach the fallback.
        Desktop.getDesktop().browse(URI(url))
        true
    } catch (_: Exception) {
        try {
            // xdg-open is used on every OS; true only means the process started.
            Runtime.getRuntime().exec(arrayOf("xdg-open", url))
            true
        } catch (_: Exception) {
            false
        }
    }
}
