/*
 * Shows a persistent desktop notification saying a recording was auto-finalized, using localized
 * title and message strings. Any failure is printed and swallowed, so send() never throws to its
 * caller.
 */
package ai.garvozo.feature.record.viewmodel

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.record_auto_finalized_notif_message
import garvozo.composeapp.generated.resources.record_auto_finalized_notif_title
import org.jetbrains.compose.resources.getString

class AutoFinalizeNotifier(
    private val viewModel: RecordViewModel
) {
    suspend fun send() {
        try {
            val title = getString(Res.string.record_auto_finalized_notif_title)
            val message = getString(Res.string.record_auto_finalized_notif_message)
            val canDesktop = viewModel.desktopNotificationManager.isSupported()
            // When desktop notifications are unsupported, nothing is shown and nothing is logged.
            if (canDesktop) {
                viewModel.desktopNotificationManager.sendNotification(title, message, persistent = true)
            }
        } catch (e: Throwable) {
            println("[RecordVM] Failed to emit auto-finalize notification: ${e.message}")
        }
    }
}
