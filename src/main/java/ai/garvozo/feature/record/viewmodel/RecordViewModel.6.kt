package ai.garvozo.feature.record.viewmodel

import ai.garvozo.notification.DesktopNotificationManager
import androidx.lifecycle.ViewModel
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_name
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

class RecordViewModel(
    private val desktopNotificationManager: DesktopNotificationManager
) : ViewModel() {

    // Sends a balance notification to the desktop system, titled with the app name
    // and carrying the localized message; failures are only printed.
    private suspend fun sendBalanceSystemNotification(messageRes: StringResource, isUrgent: Boolean = false) {
        // The string lookups are inside the try too, so a failing resource lookup is caught rather
        // than propagated.
        try {
            val title = getString(Res.string.app_name)
            val message = getString(messageRes)

            // Where notifications are unsupported, the message is dropped without any error or
            // log.
            if (desktopNotificationManager.isSupported()) {
                // Urgent notices stay up twice as long: 10000 ms versus 5000 ms.
                val timeoutMs = if (isUrgent) 10000L else 5000L
                desktopNotificationManager.sendNotification(title, message, timeoutMs)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
