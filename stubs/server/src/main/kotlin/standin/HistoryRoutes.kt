// Stand-in for the backend's /summary paths that the history reaches: the list (by status), a
// session's detail, transcript, keyword matches and timeline, the config, delete, speaker names,
// status, summary generation and reprocessing, and the move to another workspace. It keeps
// everything in memory over store.meetings; a summary is computed from the session's own
// transcript (its first sentences and its most frequent terms), never canned.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val PARTIAL_SUMMARY_INTERVAL_SECONDS = 900

fun Route.historyRoutes(store: Store) {
    route("/summary") {
        get {
            val user = call.authenticatedUser(store) ?: return@get
            val status = call.request.queryParameters["status"]
            val list = store.meetings.values
                .filter { it.userId == user.id && (status == null || it.status.equals(status, ignoreCase = true)) }
                .sortedByDescending { it.createdAt }
            call.respond(buildJsonArray { list.forEach { add(summaryJson(it)) } })
        }
        delete {
            val user = call.authenticatedUser(store) ?: return@delete
            store.meetings.values.removeIf { it.userId == user.id }
            call.respond(buildJsonObject { put("deleted", true) })
        }
        get("/config") {
            call.authenticatedUser(store) ?: return@get
            call.respond(buildJsonObject { put("partialSummaryIntervalSeconds", PARTIAL_SUMMARY_INTERVAL_SECONDS) })
        }
        get("/{id}") {
            val m = call.meeting(store) ?: return@get
            call.respond(summaryJson(m))
        }
        delete("/{id}") {
            val m = call.meeting(store) ?: return@delete
            store.meetings.remove(m.id)
            call.respond(buildJsonObject { put("deleted", m.summaryId) })
        }
        get("/{id}/transcript") {
            val m = call.meeting(store) ?: return@get
            call.respond(buildJsonArray {
                m.segments.forEach { s ->
                    add(buildJsonObject {
                        put("speakerId", s.speakerId); put("text", s.text)
                        put("startTimeMs", s.startTimeMs); put("endTimeMs", s.endTimeMs)
                    })
                }
            })
        }
        get("/{id}/matches") {
            val m = call.meeting(store) ?: return@get
            call.respond(buildJsonArray {
                m.matches.forEach { k ->
                    add(buildJsonObject {
                        put("id", k.id); put("keyword", k.keyword); put("timestamp", k.timestamp); put("context", k.context)
                    })
                }
            })
        }
        get("/{id}/timeline") {
            val m = call.meeting(store) ?: return@get
            call.respond(buildJsonArray {
                m.partials.forEach { p ->
                    add(buildJsonObject {
                        put("id", p.id); put("startAudioTimeMs", p.startAudioTimeMs); put("endAudioTimeMs", p.endAudioTimeMs)
                        put("summary", p.summary); put("keyTopic", p.keyTopic)
                    })
                }
            })
        }
        // The body carries the whole name map as a JSON string: {"speakerNames":"{\"2\":\"Host\"}"}.
        put("/{id}/speakers") {
            val m = call.meeting(store) ?: return@put
            val names = call.receive<JsonObject>()["speakerNames"]?.jsonPrimitive?.content
                ?.let { runCatching { standInJson.parseToJsonElement(it).jsonObject }.getOrNull() }
                ?: return@put call.respond(HttpStatusCode.BadRequest, errorJson("speakerNames must be a JSON object string"))
            m.speakerNames.clear()
            names.forEach { (k, v) -> m.speakerNames[k] = v.jsonPrimitive.content }
            m.touch()
            call.respond(buildJsonObject { put("updated", names.size) })
        }
        patch("/{id}/status") {
            val m = call.meeting(store) ?: return@patch
            val status = call.receive<JsonObject>()["status"]?.jsonPrimitive?.content
                ?: return@patch call.respond(HttpStatusCode.BadRequest, errorJson("status is required"))
            m.status = status
            m.touch()
            call.respond(buildJsonObject { put("status", m.status) })
        }
        // By session id after a local transcription, by summary id from the history; reprocess
        // retries a failed one. Each charges the summary's credits and computes it at once from the transcript.
        for (path in listOf("/{id}/generate", "/{id}/generate-summary", "/{id}/reprocess")) {
            post(path) {
                val m = call.meeting(store) ?: return@post
                if (m.segments.isEmpty()) {
                    return@post call.respond(HttpStatusCode.UnprocessableEntity, errorJson("The session has no transcript to summarize"))
                }
                // A summary costs credits, as the backend charges it; an unpaid account has none.
                if (!store.chargeCredits(m.userId, FEATURE_COSTS.getValue("FULL_SUMMARY_BASE"))) {
                    return@post call.respond(HttpStatusCode.PaymentRequired, errorJson("Not enough credits for a summary"))
                }
                summarize(m)
                call.respond(buildJsonObject { put("status", m.status); put("summaryId", m.summaryId) })
            }
        }
    }
}

/** The signed-in user's session named by the path's id (its summary id or its session id), or null after answering. */
internal suspend fun ApplicationCall.meeting(store: Store): Meeting? {
    val user = authenticatedUser(store) ?: return null
    val id = parameters["id"]
    val m = store.meetings.values.firstOrNull { (it.summaryId == id || it.id == id) && it.userId == user.id }
    if (m == null) respond(HttpStatusCode.NotFound, errorJson("Summary not found"))
    return m
}

private fun errorJson(message: String) = buildJsonObject { put("error", message) }

private fun Meeting.touch() {
    updatedAt = Instant.now().toString()
}

private val WORD = Regex("[\\p{L}\\p{N}']+")

/** Plain extraction: the first three sentences, and the five most frequent terms of four letters or more. */
internal fun summarize(m: Meeting) {
    val text = m.segments.joinToString(" ") { it.text.trim() }
    val sentences = text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
    m.summary = sentences.take(3).joinToString(" ")
    m.topics = WORD.findAll(text.lowercase()).map { it.value }.filter { it.length >= 4 }
        .groupingBy { it }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key }))
        .take(5).map { it.key }
    m.status = "COMPLETED"
    m.error = null
    m.touch()
}

/** The session as the history's SummaryDto reads it. */
private fun summaryJson(m: Meeting) = buildJsonObject {
    put("id", m.summaryId)
    put("sessionId", m.id)
    put("status", m.status)
    put("title", m.title)
    put("language", m.language)
    putJsonArray("detectedLanguages") { m.language?.let { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
    put("createdAt", m.createdAt)
    put("updatedAt", m.updatedAt)
    put("callStartedAt", m.createdAt)
    if (m.durationSeconds > 0) put("callEndedAt", Instant.parse(m.createdAt).plusSeconds(m.durationSeconds).toString())
    if (m.segments.isNotEmpty()) put("transcript", m.segments.joinToString("\n") { it.text })
    put("summary", m.summary)
    putJsonArray("topics") {
        m.topics.forEach { t ->
            val where = m.segments.filter { it.text.lowercase().contains(t) }
            add(buildJsonObject {
                put("title", t)
                put("description", where.firstOrNull()?.text.orEmpty())
                putJsonObject("contributions") {
                    where.groupBy { it.speakerId }.forEach { (id, segs) -> put(id.toString(), segs.joinToString(" ") { it.text }) }
                }
            })
        }
    }
    put("keyTopic", m.topics.firstOrNull())
    putJsonArray("tags") { m.topics.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
    putJsonObject("speakerNames") { m.speakerNames.forEach { (k, v) -> put(k, v) } }
    put("error", m.error)
    put("transcriptionSource", m.transcriptionSource)
    put("hasPreExistingTranscript", m.segments.isNotEmpty())
    put("partialSummaryCount", m.partials.size)
    put("workspaceId", m.workspaceId)
}
