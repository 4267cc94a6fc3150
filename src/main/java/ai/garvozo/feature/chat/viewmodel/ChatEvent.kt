package ai.garvozo.feature.chat.viewmodel

/** One-off events the view should react to (not part of persistent state). */
sealed class ChatEvent {
    /** Ask the view to scroll the transcript to the newest message. */
    data object ScrollToBottom : ChatEvent()
}
