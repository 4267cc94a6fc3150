package ai.garvozo.feature.chat.viewmodel

import ai.garvozo.chat.ChatMessageDto
import ai.garvozo.feature.chat.data.ChatRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.chat_error_send

/**
 * Chat state owner: loads a thread, sends a message with an optimistic user bubble, and
 * re-fetches the thread after the send so the assistant reply shows up once it has landed.
 */
class ChatViewModel(
    private val repository: ChatRepository,
    /**
     * Coroutine scope for the intent handlers. Falls back to `viewModelScope` when null.
     */
    private val scope: CoroutineScope? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * With one slot and DROP_OLDEST, trySend never fails or suspends. Back-to-back scroll requests
     * collapse into the newest one.
     */
    private val _events = Channel<ChatEvent>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: Flow<ChatEvent> = _events.receiveAsFlow()

    private var localIdSeq = 0
    private var threadGeneration = 0
    private val effectiveScope get() = scope ?: viewModelScope

    fun dispatch(intent: ChatIntent) {
        when (intent) {
            is ChatIntent.LoadThread -> loadThread(intent.sessionId)
            is ChatIntent.SetInput -> _state.update { it.copy(input = intent.text) }
            is ChatIntent.Send -> send(intent.sessionId)
            is ChatIntent.ClearThread -> clearThread(intent.sessionId)
            is ChatIntent.ClearError -> _state.update { it.copy(error = null) }
        }
    }

    private fun clearThread(sessionId: String) {
        effectiveScope.launch {
            when (val result = repository.clearThread(sessionId)) {
                is Resource.Success -> {
                    // Resetting isStreaming lets the user send again right after a clear.
                    _state.update { it.copy(messages = emptyList(), isStreaming = false, error = null) }
                }
                is Resource.Error -> {
                    _state.update { it.copy(error = result.message) }
                }
                is Resource.Loading -> Unit
            }
        }
    }

    private fun loadThread(sessionId: String) {
        threadGeneration++
        effectiveScope.launch {
            // Reset transient UI when switching threads (messages + pending input) so nothing
            // from the previous session leaks in.
            _state.update {
                it.copy(
                    isLoading = true,
                    hasLoaded = false,
                    messages = emptyList(),
                    input = "",
                    isStreaming = false,
                    error = null,
                )
            }
            when (val r = repository.getMessages(sessionId)) {
                is Resource.Success -> _state.update {
                    it.copy(isLoading = false, hasLoaded = true, messages = r.data)
                }
                is Resource.Error -> _state.update {
                    // hasLoaded is still set on error, so the UI leaves its loading state and can
                    // show the error.
                    it.copy(isLoading = false, hasLoaded = true, error = r.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    private fun send(sessionId: String) {
        val current = _state.value
        val text = current.input.trim()
        // Whitespace-only input is ignored, as is a second send while one is still in flight.
        if (text.isBlank() || current.isStreaming) return

        // Captured before the send, so a reply counts as landed only if the re-fetched thread has
        // more assistant messages than this. For example, 2 before and 3 after means it landed.
        val priorAssistantCount = current.messages.count { it.role == "assistant" }
        val generation = threadGeneration

        val userMsg =
            ChatMessageDto(
                id = "local-user-${localIdSeq++}",
                sessionId = sessionId,
                role = "user",
                content = text,
                createdAt = 0,
                metadata = "",
            )
        _state.update {
            it.copy(messages = it.messages + userMsg, input = "", isStreaming = true, error = null)
        }
        // This is sent after the optimistic bubble is appended, so the scroll target already
        // exists.
        _events.trySend(ChatEvent.ScrollToBottom)

        effectiveScope.launch {
            // Send, then re-fetch the thread to pick up the assistant reply.
            val sendStatus = repository.sendMessage(sessionId, text)
            // Any non-Success result, Error or Loading, becomes null. The state update then keeps
            // the current messages.
            val landedMessages = repository.getMessages(sessionId).let { it as? Resource.Success }?.data
            // A thread loaded since this send started owns the state now.
            if (generation != threadGeneration) return@launch

            val replyLanded =
                landedMessages != null &&
                    landedMessages.count { it.role == "assistant" } > priorAssistantCount

            _state.update { s ->
                s.copy(
                    isStreaming = false,
                    // Use the re-fetched thread; if the re-fetch failed, keep the optimistic
                    // user bubble rather than dropping it.
                    messages = landedMessages ?: s.messages,
                    // No error once an assistant reply arrived; otherwise prefer the send
                    // failure, then any existing error, then a generic send error.
                    error =
                        when {
                            // A reply that arrived clears the error even if sendMessage itself
                            // reported an Error.
                            replyLanded -> null
                            sendStatus is Resource.Error -> sendStatus.message
                            else -> s.error ?: UiMessage.Resource(Res.string.chat_error_send)
                        },
                )
            }
            _events.trySend(ChatEvent.ScrollToBottom)
        }
    }
}
