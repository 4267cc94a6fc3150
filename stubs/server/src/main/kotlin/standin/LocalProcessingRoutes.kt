// Stand-in for the backend's paths that local transcription reaches after a recording: preparing
// the session's row (made when missing, its length from the recording), the transcript the
// engine made on the user's machine (kept as the session's segments, or added to them), and the
// "no speech" mark. In memory over store.meetings; the summary and status paths are HistoryRoutes'.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

fun Route.localProcessingRoutes(store: Store) {
    route("/summary/{id}") {
        post("/prepare") {
            val user = call.authenticatedUser(store) ?: return@post
            val body = call.receive<JsonObject>()
            val id = call.parameters["id"]!!
            val m = store.meetings.values.firstOrNull { (it.id == id || it.summaryId == id) && it.userId == user.id }
                ?: Meeting(body.text("sessionId") ?: id, user.id, null, "Local recording", Instant.now().toString(), "PROCESSING")
                    .also { store.meetings[it.id] = it }
            body["durationMsHint"]?.jsonPrimitive?.longOrNull?.let { m.durationSeconds = (it + 999) / 1000 }
            m.status = "PROCESSING"
            m.error = null
            m.transcriptionSource = "local"
            m.updatedAt = Instant.now().toString()
            call.respond(buildJsonObject { put("summaryId", m.summaryId); put("status", m.status) })
        }
        post("/transcript/local") {
            val m = call.ownMeeting(store) ?: return@post
            val body = call.receive<JsonObject>()
            val segments = body["segments"]!!.jsonArray.map { it.jsonObject }.map {
                Segment(it["speakerId"]!!.jsonPrimitive.int, it.text("text").orEmpty(), it["startTimeMs"]!!.jsonPrimitive.long, it["endTimeMs"]!!.jsonPrimitive.long)
            }
            if (body["append"]?.jsonPrimitive?.booleanOrNull != true) m.segments.clear()
            m.segments.addAll(segments)
            m.segments.sortBy { it.startTimeMs }
            m.language = body.text("detectedLanguage") ?: body.text("language") ?: m.language
            m.status = "COMPLETED"
            m.updatedAt = Instant.now().toString()
            call.respond(buildJsonObject { put("segments", m.segments.size) })
        }
        post("/no-speech") {
            val m = call.ownMeeting(store) ?: return@post
            m.segments.clear()
            m.summary = null
            m.status = "COMPLETED"
            m.updatedAt = Instant.now().toString()
            call.respond(buildJsonObject { put("status", m.status) })
        }
    }
}

private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.contentOrNull

/** The signed-in user's session named by the path's id (session or summary id), or null after answering. */
private suspend fun ApplicationCall.ownMeeting(store: Store): Meeting? {
    val user = authenticatedUser(store) ?: return null
    val id = parameters["id"]
    return store.meetings.values.firstOrNull { (it.id == id || it.summaryId == id) && it.userId == user.id }
        ?: null.also { respond(HttpStatusCode.NotFound, buildJsonObject { put("error", "Summary not found") }) }
}
