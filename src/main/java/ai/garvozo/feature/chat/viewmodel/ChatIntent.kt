package ai.garvozo.feature.chat.viewmodel

/** Everything the user can trigger from the chat view. */
sealed class ChatIntent {
    /** Load the history for a session. */
    data class LoadThread(val sessionId: String) : ChatIntent()

    /** The composer text changed. */
    data class SetInput(val text: String) : ChatIntent()

    /** Send the current composer text to the given session. */
    data class Send(val sessionId: String) : ChatIntent()

    /** Clear the thread of the given session. */
    data class ClearThread(val sessionId: String) : ChatIntent()

    /** Dismiss the current error. */
    data object ClearError : ChatIntent()
}
