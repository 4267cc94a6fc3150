/*
 * Plays a sound and posts a native desktop notification for a detected keyword, each controlled by
 * its own setting. Every call launches a coroutine in the supplied scope, reads both settings
 * once, then plays the sound before sending the notification.
 */
package ai.garvozo.util

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.notification.DesktopNotificationManager
import ai.garvozo.notification.NotificationSoundPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class KeywordNotifier(
    private val settingsRepo: AppSettingsRepository,
    private val scope: CoroutineScope
) {
    
    private val notificationManager = DesktopNotificationManager()
    private val soundPlayer = NotificationSoundPlayer()

    /**
     * Returns at once; settings are read inside the coroutine, so a toggle affects the next call.
     */
    fun showNotification(title: String, message: String, durationMs: Long = 30000L) {
        scope.launch {
            val isSoundEnabled = settingsRepo.keywordSoundEnabled.first()
            val isNotifyEnabled = settingsRepo.keywordNotificationsEnabled.first()
            
            if (isSoundEnabled) {
                soundPlayer.playKeywordDetected()
            }
            
            if (isNotifyEnabled) {
                // When unsupported, the message is only logged and nothing else is shown.
                if (notificationManager.isSupported()) {
                    notificationManager.sendNotification(title, message, durationMs)
                    println("[KeywordNotifier] Sent native notification: $title")
                } else {
                     println("[KeywordNotifier] Native notification not supported or dependencies missing.")
                }
            }
        }
    }
}
