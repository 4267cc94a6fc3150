/*
 * Holds one immutable chat screen snapshot, deriving the credit total and whether sending is
 * allowed from its messages, input and streaming flag.
 */
package ai.garvozo.feature.chat.viewmodel

import ai.garvozo.chat.ChatMessageDto
import ai.garvozo.feature.data.UiMessage
import androidx.compose.runtime.Immutable

/**
 * Immutable snapshot of the chat screen state.
 */
@Immutable
data class ChatUiState(
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val messages: List<ChatMessageDto> = emptyList(),
    val input: String = "",
    val isStreaming: Boolean = false,
    val error: UiMessage? = null,
) {
    /**
     * Only messages whose role is exactly "assistant" count: assistant costs 2 and 3 plus any user
     * message give 5, and an empty list gives 0.
     */
    val totalCredits: Int
        get() = messages.filter { it.role == "assistant" }.sumOf { it.creditCost }
    /**
     * Sending stays blocked while a reply streams or when the input is empty or only whitespace.
     */
    val canSend: Boolean get() = input.isNotBlank() && !isStreaming
}
