package ai.garvozo.notification

import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import kotlin.concurrent.thread

/**
 * Native notifications through the system tray that AWT reaches. [isSupported] is false without
 * a display or a tray, and then nothing is shown.
 */
class DesktopNotificationManager {

    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless() && SystemTray.isSupported()

    /** Shows the message; unless [persistent], its tray entry goes away after [durationMs]. */
    fun sendNotification(title: String, message: String, durationMs: Long = 10_000L, persistent: Boolean = false) {
        show(title, message, TrayIcon.MessageType.INFO, if (persistent) null else durationMs)
    }

    fun showNotification(title: String, message: String, isError: Boolean = false) {
        show(title, message, if (isError) TrayIcon.MessageType.ERROR else TrayIcon.MessageType.INFO, 10_000L)
    }

    private fun show(title: String, message: String, type: TrayIcon.MessageType, removeAfterMs: Long?) {
        if (!isSupported()) return
        val icon = javaClass.getResource(ICON)?.let { Toolkit.getDefaultToolkit().getImage(it) } ?: return
        val trayIcon = TrayIcon(icon, title).apply { isImageAutoSize = true }
        val tray = SystemTray.getSystemTray()
        tray.add(trayIcon)
        trayIcon.displayMessage(title, message, type)
        if (removeAfterMs != null) {
            thread(isDaemon = true) {
                Thread.sleep(removeAfterMs)
                tray.remove(trayIcon)
            }
        }
    }

    private companion object {
        const val ICON = "/composeResources/garvozo.composeapp.generated.resources/drawable/app_icon.png"
    }
}
