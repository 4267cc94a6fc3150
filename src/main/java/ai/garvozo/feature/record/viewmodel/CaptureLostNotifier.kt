/*
 * Posts a persistent desktop notification that audio capture was lost, picking the message by
 * which source dropped. Errors from string loading or from the notification manager are printed
 * and swallowed.
 */
package ai.garvozo.feature.record.viewmodel

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.capture_lost_notif_message_mic
import garvozo.composeapp.generated.resources.capture_lost_notif_message_system
import garvozo.composeapp.generated.resources.capture_lost_notif_title
import org.jetbrains.compose.resources.getString

class CaptureLostNotifier(
    private val sourceLabel: String,
    private val viewModel: RecordViewModel
) {
    suspend fun send() {
        try {
            val title = getString(Res.string.capture_lost_notif_title)
            // Only the exact label "mic" picks the microphone text; any other label, including an
            // empty or differently cased one, gets the system-audio message.
            val messageRes = if (sourceLabel == "mic") {
                Res.string.capture_lost_notif_message_mic
            } else {
                Res.string.capture_lost_notif_message_system
            }
            val message = getString(messageRes)

            val canDesktop = viewModel.desktopNotificationManager.isSupported()
            if (canDesktop) {
                viewModel.desktopNotificationManager.sendNotification(title, message, persistent = true)
            }
        } catch (e: Throwable) {
            println("[RecordVM] Failed to emit capture-lost notification: ${e.message}")
        }
    }
}
