// Stand-in for the backend's workspace paths: each user's workspaces with session counts taken
// from the sessions the stand-in holds, and moving a session to another workspace.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private fun errorBody(text: String) = buildJsonObject { put("error", text) }

/** The user's workspaces; a user who has none gets a default one, since the program always expects one. */
private fun Store.workspacesOf(userId: String): List<Workspace> {
    synchronized(workspaces) {
        if (workspaces.none { it.userId == userId }) {
            workspaces += Workspace(UUID.randomUUID().toString(), userId, "Default", null, isDefault = true)
        }
    }
    return workspaces.filter { it.userId == userId }
}

private fun Store.toJson(ws: Workspace) = buildJsonObject {
    put("id", ws.id)
    put("name", ws.name)
    put("color", ws.color)
    put("isDefault", ws.isDefault)
    put("sessionCount", meetings.values.count { it.userId == ws.userId && it.workspaceId == ws.id })
}

private fun JsonObject.string(key: String): String? = this[key]?.takeIf { it != JsonNull }?.jsonPrimitive?.contentOrNull

fun Route.workspaceRoutes(store: Store) {
    get("/workspaces") {
        val user = call.authenticatedUser(store) ?: return@get
        call.respond(buildJsonArray { store.workspacesOf(user.id).forEach { add(store.toJson(it)) } })
    }
    post("/workspaces") {
        val user = call.authenticatedUser(store) ?: return@post
        val body = call.receive<JsonObject>()
        val name = body.string("name")?.trim()
        if (name.isNullOrEmpty()) return@post call.respond(HttpStatusCode.BadRequest, errorBody("A workspace needs a name."))
        store.workspacesOf(user.id)
        val ws = Workspace(UUID.randomUUID().toString(), user.id, name, body.string("color"), isDefault = false)
        store.workspaces += ws
        call.respond(HttpStatusCode.Created, store.toJson(ws))
    }
    // A null or absent name leaves the name as it is; the colour is set as sent, null clearing it.
    patch("/workspaces/{id}") {
        val user = call.authenticatedUser(store) ?: return@patch
        val ws = store.workspacesOf(user.id).firstOrNull { it.id == call.parameters["id"] }
            ?: return@patch call.respond(HttpStatusCode.NotFound, errorBody("Workspace not found."))
        val body = call.receive<JsonObject>()
        val name = body.string("name")?.trim()
        if (name != null && name.isEmpty()) return@patch call.respond(HttpStatusCode.BadRequest, errorBody("A workspace needs a name."))
        name?.let { ws.name = it }
        if ("color" in body) ws.color = body.string("color")
        call.respond(store.toJson(ws))
    }
    // Its sessions go to `moveTo` when given (blank means none), otherwise they are left without a workspace.
    delete("/workspaces/{id}") {
        val user = call.authenticatedUser(store) ?: return@delete
        val own = store.workspacesOf(user.id)
        val ws = own.firstOrNull { it.id == call.parameters["id"] }
            ?: return@delete call.respond(HttpStatusCode.NotFound, errorBody("Workspace not found."))
        if (own.size == 1) return@delete call.respond(HttpStatusCode.BadRequest, errorBody("The last workspace cannot be deleted."))
        val moveTo = call.request.queryParameters["moveTo"]?.takeIf { it.isNotBlank() }
        if (moveTo != null && own.none { it.id == moveTo && it.id != ws.id }) {
            return@delete call.respond(HttpStatusCode.BadRequest, errorBody("Workspace to move the sessions to not found."))
        }
        store.meetings.values.filter { it.userId == user.id && it.workspaceId == ws.id }.forEach { it.workspaceId = moveTo }
        store.workspaces.remove(ws)
        call.respond(HttpStatusCode.NoContent)
    }
    patch("/summary/{id}/workspace") {
        // The history sends the summary id; the session id is taken too.
        val meeting = call.meeting(store) ?: return@patch
        val target = call.receive<JsonObject>().string("workspaceId")
        if (store.workspacesOf(meeting.userId).none { it.id == target }) {
            return@patch call.respond(HttpStatusCode.BadRequest, errorBody("Workspace not found."))
        }
        meeting.workspaceId = target
        call.respond(HttpStatusCode.NoContent)
    }
}
