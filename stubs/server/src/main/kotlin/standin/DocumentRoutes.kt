// Stand-in for the backend's documents: a document is generated from its template's sections,
// each filled with what the session's own transcript says (plain extraction of sentences, speakers
// and frequent terms; no model). Generating costs DOC_GENERATE credits; an account without
// enough credits is refused with 402, as the backend refuses it.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/** A document exactly as the program reads it (its client rejects unknown keys). */
@Serializable
data class GeneratedDocument(
    val id: String,
    val sessionId: String,
    val type: String,
    val title: String?,
    val content: String?,
    val createdAt: String,
)

@Serializable
private data class GenerateRequest(val sessionId: String, val type: String, val prompt: String? = null)

/** How a template section is filled: by [cues] (sentences holding one of them) or by [kind]. */
private data class Section(val heading: String, val kind: String = "cues", val cues: Set<String> = emptySet())

private val NEXT = Section("Next steps", cues = setOf("will", "next", "follow", "send", "todo", "action", "tomorrow"))
private val DECISIONS = Section("Decisions", cues = setOf("decide", "decided", "agree", "agreed", "chose", "choose", "settled"))

/** Each template: its title and its sections. */
private val TEMPLATES = mapOf(
    "EMAIL" to ("Follow-up email" to listOf(Section("Summary", "top"), NEXT)),
    "MINUTES" to ("Meeting minutes" to listOf(Section("Attendees", "speakers"), Section("Topics", "terms"), DECISIONS, NEXT)),
    "AI_CONTEXT" to ("AI context" to listOf(Section("Context", "top"), Section("Key terms", "terms"), Section("Open questions", "questions"))),
    "PRD" to ("Product requirements" to listOf(
        Section("Goals", cues = setOf("goal", "goals", "want", "aim")),
        Section("Requirements", cues = setOf("must", "should", "need", "needs", "require")),
        Section("Scope", cues = setOf("scope", "include", "includes", "exclude", "only")),
    )),
    "SPRINT_PLANNING" to ("Sprint planning" to listOf(
        Section("Sprint goal", cues = setOf("sprint", "goal", "deliver")),
        Section("Selected work", cues = setOf("will", "task", "tasks", "build", "work", "implement", "fix")),
        Section("Owners", "speakers"),
    )),
    "ADR" to ("Architecture decision" to listOf(
        Section("Context", "top"), DECISIONS,
        Section("Consequences", cues = setOf("because", "risk", "cost", "means", "trade")),
    )),
    "STATUS_REPORT" to ("Status report" to listOf(
        Section("Progress", cues = setOf("done", "finished", "shipped", "completed", "released", "ready")),
        Section("Risks", cues = setOf("risk", "risks", "blocked", "blocker", "problem", "issue", "late", "delay")),
        NEXT,
    )),
)

fun Route.documentRoutes(store: Store) {
    route("/documents") {
        post("/generate") {
            val user = call.authenticatedUser(store) ?: return@post
            val request = call.receive<GenerateRequest>()
            val meeting = store.ownedMeeting(request.sessionId, user) ?: return@post call.respondNotFound()
            val template = TEMPLATES[request.type]
                ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Unknown document type"))
            if (!store.chargeCredits(user.id, FEATURE_COSTS.getValue("DOC_GENERATE"))) {
                return@post call.respond(HttpStatusCode.PaymentRequired, mapOf("error" to "Not enough credits to generate a document."))
            }
            val doc = GeneratedDocument(
                UUID.randomUUID().toString(), meeting.id, request.type,
                "${template.first}: ${meeting.title}", compose(template.first, template.second, meeting), Instant.now().toString(),
            )
            store.documents[doc.id] = doc
            call.respond(mapOf("id" to doc.id, "status" to "COMPLETED"))
        }
        get {
            val user = call.authenticatedUser(store) ?: return@get
            val meeting = store.ownedMeeting(call.request.queryParameters["sessionId"], user) ?: return@get call.respondNotFound()
            call.respond(store.documents.values.filter { it.sessionId == meeting.id }.sortedByDescending { it.createdAt })
        }
        route("/{id}") {
            get {
                val doc = store.ownedDocument(call.parameters["id"], call.authenticatedUser(store) ?: return@get) ?: return@get call.respondNotFound()
                call.respond(doc)
            }
            post("/content") {
                val doc = store.ownedDocument(call.parameters["id"], call.authenticatedUser(store) ?: return@post) ?: return@post call.respondNotFound()
                store.documents[doc.id] = doc.copy(content = call.receive<Map<String, String>>()["content"])
                call.respond(HttpStatusCode.NoContent)
            }
            patch("/title") {
                val doc = store.ownedDocument(call.parameters["id"], call.authenticatedUser(store) ?: return@patch) ?: return@patch call.respondNotFound()
                store.documents[doc.id] = doc.copy(title = call.receive<Map<String, String>>()["title"])
                call.respond(HttpStatusCode.NoContent)
            }
            delete {
                val doc = store.ownedDocument(call.parameters["id"], call.authenticatedUser(store) ?: return@delete) ?: return@delete call.respondNotFound()
                store.documents.remove(doc.id)
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}

/** The document [id] when its session belongs to [user]. */
private fun Store.ownedDocument(id: String?, user: User): GeneratedDocument? =
    documents[id ?: ""]?.takeIf { ownedMeeting(it.sessionId, user) != null }

/** The markdown of a document: the title, then each section filled from the transcript. */
private fun compose(name: String, sections: List<Section>, meeting: Meeting): String {
    val sentences = transcriptSentences(meeting)
    val terms = sentences.flatMap { meaningfulWords(it).filter { w -> w.length >= 5 } }
        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(8).map { it.key }
    return buildString {
        append("# $name: ${meeting.title}\n")
        for (section in sections) {
            val lines = when (section.kind) {
                "speakers" -> meeting.segments.map { it.speakerId }.distinct().map { "Speaker $it" }
                "terms" -> terms
                "questions" -> sentences.filter { it.endsWith("?") }
                // The sentences richest in the session's frequent terms, in the order they were said.
                "top" -> sentences.sortedByDescending { s -> meaningfulWords(s).count { it in terms } }.take(3).let { top -> sentences.filter { it in top } }
                else -> sentences.filter { s -> meaningfulWords(s).any { it in section.cues } }
            }
            append("\n## ${section.heading}\n\n")
            append(if (lines.isEmpty()) "_Nothing in the transcript about this._\n" else lines.joinToString("") { "- $it\n" })
        }
    }
}
