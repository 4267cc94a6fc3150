package ai.garvozo.chat

import kotlinx.serialization.Serializable

/**
 * One message of a session's chat thread. [role] is "user" or "assistant"; [creditCost] is what
 * an assistant reply cost (0 for the user's own messages).
 */
@Serializable
data class ChatMessageDto(
    val id: String,
    val sessionId: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val metadata: String,
    val creditCost: Int = 0,
)
