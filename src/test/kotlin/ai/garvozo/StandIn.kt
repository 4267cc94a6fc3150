package ai.garvozo

import ai.garvozo.auth.supabase
import ai.garvozo.config.AppConfig
import ai.garvozo.di.UserSession
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import org.koin.dsl.module
import standin.Store
import standin.User
import standin.startStandIn

/**
 * The stand-in server, started once per test run on the port that AppConfig points at
 * (Surefire sets GARVOZO_API_URL to a free port). Tests reach its memory through [store].
 */
object StandIn {
    val store = Store()

    init {
        startStandIn(URI(AppConfig.apiUrl).port, store)
    }

    /**
     * Readies sign-in through the program's own client: Koin with the user-session scope that
     * signing in opens, as the program's module declares it, and no session a former run left in
     * the test home (it belongs to a stand-in that is gone).
     */
    fun startSignIn() {
        startKoin { modules(module { scope<UserSession> { } }) }
        runBlocking { supabase.auth.awaitInitialization(); supabase.auth.clearSession() }
    }

    /**
     * A new user signed in at the stand-in, and a client that sends its token the way the
     * program's client does, for tests of parts that run before sign-in is joined up.
     */
    fun signedInClient(email: String = "user-${System.nanoTime()}@example.com"): Pair<HttpClient, User> {
        val user = store.createUser(email, "email")
        val token = store.newToken()
        store.accessTokens[token] = user.id
        val client = HttpClient(CIO) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true }) }
            defaultRequest { header(HttpHeaders.Authorization, "Bearer $token") }
        }
        return client to user
    }
}
