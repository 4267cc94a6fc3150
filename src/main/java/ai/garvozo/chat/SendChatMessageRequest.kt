package ai.garvozo.chat

import kotlinx.serialization.Serializable

/** Body of a new chat message. */
@Serializable
data class SendChatMessageRequest(val content: String)
