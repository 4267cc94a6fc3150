// Stand-in for the backend's keyword-list paths: each user's lists and their keywords, kept in
// memory in the store. Length limits are the client's; the stand-in takes what it is sent.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class Keyword(val id: String, val value: String, val createdAt: Long)

data class KeywordList(
    val id: String,
    val userId: String,
    var name: String,
    val createdAt: Long,
    val keywords: MutableList<Keyword> = mutableListOf(),
)

private fun KeywordList.toJson() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("keywords", buildJsonArray { keywords.forEach { add(it.toJson()) } })
    put("createdAt", createdAt)
}

private fun Keyword.toJson() = buildJsonObject {
    put("id", id)
    put("value", value)
    put("createdAt", createdAt)
}

private suspend fun RoutingCall.field(name: String): String? =
    receive<JsonObject>()[name]?.jsonPrimitive?.content

private suspend fun RoutingCall.badRequest(text: String) =
    respond(HttpStatusCode.BadRequest, buildJsonObject { put("error", text) })

fun Route.keywordRoutes(store: Store) {
    /** The caller's own list named in the path, or null after answering 404. */
    suspend fun RoutingCall.ownList(userId: String): KeywordList? {
        val list = store.keywordLists[parameters["id"]]?.takeIf { it.userId == userId }
        if (list == null) respond(HttpStatusCode.NotFound, buildJsonObject { put("error", "Keyword list not found") })
        return list
    }

    route("/keyword-lists") {
        get {
            val user = call.authenticatedUser(store) ?: return@get
            val lists = store.keywordLists.values.filter { it.userId == user.id }.sortedBy { it.createdAt }
            call.respond(buildJsonArray { lists.forEach { add(synchronized(it) { it.toJson() }) } })
        }
        post {
            val user = call.authenticatedUser(store) ?: return@post
            val name = call.field("name") ?: return@post call.badRequest("name is required")
            val list = KeywordList(UUID.randomUUID().toString(), user.id, name, System.currentTimeMillis())
            store.keywordLists[list.id] = list
            call.respond(HttpStatusCode.Created, list.toJson())
        }
        put("/{id}") {
            val user = call.authenticatedUser(store) ?: return@put
            val list = call.ownList(user.id) ?: return@put
            val name = call.field("name") ?: return@put call.badRequest("name is required")
            call.respond(synchronized(list) { list.name = name; list.toJson() })
        }
        delete("/{id}") {
            val user = call.authenticatedUser(store) ?: return@delete
            val list = call.ownList(user.id) ?: return@delete
            store.keywordLists.remove(list.id)
            call.respond(HttpStatusCode.NoContent)
        }
        post("/{id}/keywords") {
            val user = call.authenticatedUser(store) ?: return@post
            val list = call.ownList(user.id) ?: return@post
            val value = call.field("value") ?: return@post call.badRequest("value is required")
            val keyword = Keyword(UUID.randomUUID().toString(), value, System.currentTimeMillis())
            synchronized(list) { list.keywords += keyword }
            call.respond(HttpStatusCode.Created, keyword.toJson())
        }
        delete("/{id}/keywords/{kid}") {
            val user = call.authenticatedUser(store) ?: return@delete
            val list = call.ownList(user.id) ?: return@delete
            val removed = synchronized(list) { list.keywords.removeIf { it.id == call.parameters["kid"] } }
            if (!removed) return@delete call.respond(HttpStatusCode.NotFound, buildJsonObject { put("error", "Keyword not found") })
            call.respond(HttpStatusCode.NoContent)
        }
    }
}
