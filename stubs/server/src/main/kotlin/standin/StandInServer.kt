// Stand-in server: plays, on this machine, the sign-in service (the part of the Supabase Auth API
// that the program's client calls) and the program's backend, keeping everything in memory. It
// is not the real service; see the README.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

val standInJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

/** Starts the stand-in on 127.0.0.1:[port] and returns at once. */
fun startStandIn(port: Int, store: Store = Store()): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "127.0.0.1") { standInModule(store) }.start(wait = false)

fun Application.standInModule(store: Store) {
    install(ContentNegotiation) { json(standInJson) }
    install(WebSockets)
    routing {
        authRoutes(store)
        accountRoutes(store)
        keywordRoutes(store)
        workspaceRoutes(store)
        updateRoutes(store)
        telemetryRoutes(store)
        modelRoutes(store)
        historyRoutes(store)
        localProcessingRoutes(store)
        chatRoutes(store)
        documentRoutes(store)
        billingRoutes(store)
        captureRoutes(store)
    }
}

/** The user whose access token the request carries, or null after answering 401. */
suspend fun ApplicationCall.authenticatedUser(store: Store): User? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    val user = token?.let { store.userByAccessToken(it) }
    if (user == null) respond(HttpStatusCode.Unauthorized, buildJsonObject { put("error", "unauthorized") })
    return user
}

/** `STAND_IN_PORT` (default 8787) picks the port. */
fun main() {
    val port = System.getenv("STAND_IN_PORT")?.toIntOrNull() ?: 8787
    startStandIn(port)
    println("[stand-in] listening on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
