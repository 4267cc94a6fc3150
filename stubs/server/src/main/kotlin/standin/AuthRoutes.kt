// Stand-in for the sign-in service: email codes, token refresh, the user, sign-out, and the
// browser sign-in (authorize redirect plus PKCE code exchange) for Google, Apple and Azure.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private val OAUTH_PROVIDERS = setOf("google", "apple", "azure")
private const val ACCESS_TOKEN_SECONDS = 3600L

fun Route.authRoutes(store: Store) {
    route("/auth/v1") {
        // Sends a sign-in code: logged, and kept in the outbox.
        post("/otp") {
            val body = call.receive<JsonObject>()
            val email = body["email"]?.jsonPrimitive?.content?.trim()?.lowercase()
            if (email.isNullOrBlank() || !email.contains('@')) {
                return@post call.respond(HttpStatusCode.BadRequest, error("validation_failed", "Invalid email"))
            }
            val createUser = body["create_user"]?.jsonPrimitive?.content != "false"
            if (store.userByEmail(email) == null && !createUser) {
                return@post call.respond(HttpStatusCode.BadRequest, error("otp_disabled", "Signups not allowed for otp"))
            }
            val code = store.newCode()
            store.outbox[email] = SentCode(email, code, System.currentTimeMillis() + store.codeLifetimeMs)
            println("[stand-in] mail to $email: your sign-in code is $code")
            call.respond(buildJsonObject { })
        }

        post("/verify") {
            val body = call.receive<JsonObject>()
            val email = body["email"]?.jsonPrimitive?.content?.trim()?.lowercase().orEmpty()
            // The body's type field is never read, so a matching code signs in whatever type the
            // client names. GoTrue reads type (such as email) to choose which token to check.
            val token = body["token"]?.jsonPrimitive?.content.orEmpty()
            val sent = store.outbox[email]
            if (sent == null || sent.code != token || sent.expiresAtMs < System.currentTimeMillis()) {
                return@post call.respond(
                    HttpStatusCode.Forbidden,
                    error("otp_expired", "Token has expired or is invalid"),
                )
            }
            store.outbox.remove(email)
            val user = store.userByEmail(email) ?: store.createUser(email, "email")
            call.respond(session(store, user))
        }

        post("/token") {
            val body = call.receive<JsonObject>()
            when (call.request.queryParameters["grant_type"]) {
                "refresh_token" -> {
                    val userId = body["refresh_token"]?.jsonPrimitive?.content?.let { store.refreshTokens.remove(it) }
                    val user = userId?.let { store.users[it] }
                        ?: return@post call.respond(
                            HttpStatusCode.BadRequest,
                            error("refresh_token_not_found", "Invalid Refresh Token"),
                        )
                    call.respond(session(store, user))
                }
                "pkce" -> {
                    val code = body["auth_code"]?.jsonPrimitive?.content.orEmpty()
                    val verifier = body["code_verifier"]?.jsonPrimitive?.content.orEmpty()
                    val (userId, challenge) = store.pkceCodes.remove(code)
                        ?: return@post call.respond(HttpStatusCode.NotFound, error("flow_state_not_found", "Invalid code"))
                    if (s256(verifier) != challenge) {
                        return@post call.respond(HttpStatusCode.BadRequest, error("bad_code_verifier", "Code verifier does not match"))
                    }
                    call.respond(session(store, store.users.getValue(userId)))
                }
                else -> call.respond(HttpStatusCode.BadRequest, error("unsupported_grant_type", "Unsupported grant type"))
            }
        }

        get("/user") {
            val user = call.authenticatedUser(store) ?: return@get
            call.respond(userJson(user))
        }

        post("/logout") {
            val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
            val userId = token?.let { store.accessTokens.remove(it) }
            if (userId != null) store.refreshTokens.values.removeIf { it == userId }
            call.respond(HttpStatusCode.NoContent)
        }

        // The consent page of a provider, answered at once: the stand-in signs in
        // "<provider>-user@stand-in.local" and sends the browser back with a one-time code.
        get("/authorize") {
            val params = call.request.queryParameters
            val provider = params["provider"].orEmpty()
            val redirectTo = params["redirect_to"]
            // code_challenge_method is not read, so the challenge is later checked only as S256.
            // GoTrue also accepts the plain method, where the verifier is compared as given.
            val challenge = params["code_challenge"]
            if (provider !in OAUTH_PROVIDERS || redirectTo == null || challenge == null) {
                return@get call.respond(HttpStatusCode.BadRequest, error("validation_failed", "Unsupported provider or missing PKCE"))
            }
            val email = "$provider-user@stand-in.local"
            val user = store.userByEmail(email) ?: store.createUser(email, provider)
            val code = store.newToken()
            store.pkceCodes[code] = user.id to challenge
            // Any redirect_to is followed as given. GoTrue redirects only to addresses on its
            // allow list and otherwise falls back to the site URL.
            call.respondRedirect(URLBuilder(redirectTo).apply { parameters.append("code", code) }.buildString())
        }
    }

    // Where tries and tests read the last code mailed to an address.
    get("/stand-in/outbox") {
        val email = call.request.queryParameters["email"]?.trim()?.lowercase()
        val sent = email?.let { store.outbox[it] }
            ?: return@get call.respond(HttpStatusCode.NotFound, error("not_found", "No code sent to that address"))
        call.respond(buildJsonObject { put("email", sent.email); put("code", sent.code) })
    }
}

private fun s256(verifier: String): String =
    Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

private fun error(code: String, message: String) = buildJsonObject {
    put("error_code", code)
    put("msg", message)
}

private fun userJson(user: User) = buildJsonObject {
    put("id", user.id)
    put("aud", "authenticated")
    put("role", "authenticated")
    put("email", user.email)
    put("created_at", user.createdAt)
    put("updated_at", user.createdAt)
    putJsonObject("app_metadata") {
        put("provider", user.provider)
        put("providers", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive(user.provider)) })
    }
    putJsonObject("user_metadata") { }
    // identities is always empty here. GoTrue lists each identity linked to the user.
    put("identities", buildJsonArray { })
}

private fun session(store: Store, user: User): JsonObject {
    val access = store.newToken()
    val refresh = store.newToken()
    store.accessTokens[access] = user.id
    store.refreshTokens[refresh] = user.id
    return buildJsonObject {
        put("access_token", access)
        put("token_type", "bearer")
        put("expires_in", ACCESS_TOKEN_SECONDS)
        put("expires_at", Instant.now().epochSecond + ACCESS_TOKEN_SECONDS)
        put("refresh_token", refresh)
        put("user", userJson(user))
    }
}
