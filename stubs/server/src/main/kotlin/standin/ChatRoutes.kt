// Stand-in for the backend's session chat: the thread of each recorded session, where every
// question is answered with the transcript sentences that share the most words with it (plain
// extraction, no model). A reply costs CHAT_MESSAGE credits; a FREE account or one without enough
// credits is refused with 402, as the backend refuses it.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.Serializable

/** A chat message exactly as the program reads it (its client rejects unknown keys). */
@Serializable
data class ChatMessage(
    val id: String,
    val sessionId: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val metadata: String,
    val creditCost: Int,
)

@Serializable
private data class NewChatMessage(val content: String)

fun Route.chatRoutes(store: Store) {
    route("/chat/{sid}/messages") {
        get {
            val user = call.authenticatedUser(store) ?: return@get
            val meeting = store.ownedMeeting(call.parameters["sid"], user) ?: return@get call.respondNotFound()
            call.respond(store.chats[meeting.id].orEmpty().toList())
        }
        post {
            val user = call.authenticatedUser(store) ?: return@post
            val meeting = store.ownedMeeting(call.parameters["sid"], user) ?: return@post call.respondNotFound()
            val question = call.receive<NewChatMessage>().content
            val cost = FEATURE_COSTS.getValue("CHAT_MESSAGE")
            if (store.account(user.id).plan == "FREE" || !store.chargeCredits(user.id, cost)) {
                return@post call.respond(HttpStatusCode.PaymentRequired, mapOf("error" to "Chat needs a paid plan with credits left."))
            }
            val thread = store.chats.getOrPut(meeting.id) { java.util.concurrent.CopyOnWriteArrayList() }
            fun message(role: String, content: String, cost: Int) =
                ChatMessage(UUID.randomUUID().toString(), meeting.id, role, content, System.currentTimeMillis(), "", cost)
            thread += message("user", question, 0)
            val reply = message("assistant", answer(question, meeting), cost)
            thread += reply
            call.respond(reply)
        }
        delete {
            val user = call.authenticatedUser(store) ?: return@delete
            val meeting = store.ownedMeeting(call.parameters["sid"], user) ?: return@delete call.respondNotFound()
            store.chats.remove(meeting.id)
            call.respond(HttpStatusCode.NoContent)
        }
    }
}

/** The transcript sentences (three at most) sharing the most words with [question], quoted in order. */
private fun answer(question: String, meeting: Meeting): String {
    val asked = meaningfulWords(question)
    val scored = transcriptSentences(meeting).map { it to meaningfulWords(it).intersect(asked).size }
    val most = scored.maxOfOrNull { it.second } ?: 0
    if (most == 0) return "Nothing said in this session matches the question."
    return "From the transcript:\n\n" + scored.filter { it.second == most }.take(3).joinToString("\n\n") { "> ${it.first}" }
}

/** The transcript cut into sentences, in the order they were said. */
internal fun transcriptSentences(meeting: Meeting): List<String> =
    meeting.segments.flatMap { it.text.split(Regex("(?<=[.!?])\\s+")) }.map { it.trim() }.filter { it.isNotEmpty() }

/** The words of [text] that carry meaning: lower case, three letters or more. */
internal fun meaningfulWords(text: String): Set<String> =
    Regex("[\\p{L}\\p{N}']+").findAll(text.lowercase()).map { it.value }.filter { it.length >= 3 }.toSet()

/** The recorded session [sid] when it belongs to [user]. */
internal fun Store.ownedMeeting(sid: String?, user: User): Meeting? = meetings[sid ?: ""]?.takeIf { it.userId == user.id }

/** Takes [cost] credits from the account; false (nothing taken) when it has too few. */
internal fun Store.chargeCredits(userId: String, cost: Int): Boolean = synchronized(this) {
    val account = account(userId)
    if (account.isUnlimited) return true
    if (account.creditsAvailable < cost) return false
    account.creditsAvailable -= cost
    account.creditsConsumed += cost
    true
}

internal suspend fun io.ktor.server.application.ApplicationCall.respondNotFound() =
    respond(HttpStatusCode.NotFound, mapOf("error" to "Not found"))
