/*
 * Wraps the backend chat endpoints for one session: loading its messages, posting a new message
 * and deleting all of its messages. One Ktor client, built once per repository, adds the locale
 * and, when one exists, a bearer token to each request. Every method turns the HTTP outcome into a
 * Resource instead of throwing. A 2xx yields the decoded body, 401 an auth-expired error, 402 a
 * quota error carrying the server's text, and any other status a generic or server-supplied
 * message. Coroutine cancellation is rethrown, and other exceptions become network or generic
 * errors.
 */
package ai.garvozo.feature.chat.data

import ai.garvozo.auth.supabase
import ai.garvozo.chat.ChatMessageDto
import ai.garvozo.chat.SendChatMessageRequest
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import ai.garvozo.net.ApiEndpoints
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

/**
 * Chat HTTP repository on Ktor, sending a bearer token and
 * Accept-Language with every request.
 *
 * 402 (quota exceeded) maps to [ErrorKind.QuotaExceeded].
 */
class ChatRepository(
    /** The signed-in user's access token, read for each request (tests hand one in). */
    private val accessToken: () -> String? = { supabase.auth.currentAccessTokenOrNull() },
) {
    // The defaultRequest block runs for each request, so a token refreshed between calls is picked
    // up, and a null token sends the request with no Authorization header.
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json() }
        install(HttpTimeout) {
            // A call may take up to 120 seconds overall and may wait up to 120 seconds between
            // socket reads, but must connect within 30 seconds; exceeding any limit throws into
            // the catch blocks below.
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 120_000
            connectTimeoutMillis = 30_000
        }
        defaultRequest {
            header(HttpHeaders.AcceptLanguage, Locale.getDefault().toLanguageTag())
            accessToken()?.let { token ->
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    }

    // For session "abc", every method targets "<ApiEndpoints.http>/chat/abc/messages" and differs
    // only by HTTP verb.
    private val baseUrl = "${ApiEndpoints.http}/chat"

    suspend fun getMessages(sessionId: String): Resource<List<ChatMessageDto>> = try {
        val response = client.get("$baseUrl/$sessionId/messages")
        when {
            // The JSON plugin decodes the body into the list; a decode failure throws and is
            // handled by the catch block rather than this when.
            response.status.isSuccess() -> Resource.Success(response.body())
            response.status == HttpStatusCode.Unauthorized ->
                Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
            response.status == HttpStatusCode.PaymentRequired -> {
                // runCatching keeps a 402 with an empty or non-JSON body a quota error with
                // generic text instead of letting the parse failure reach the catch.
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val raw = errorBody?.error
                Resource.Error(
                    raw?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                    ErrorKind.QuotaExceeded
                )
            }
            else -> {
                // Covers statuses such as 404 or 500; the server's error text is shown when it
                // parses, and no ErrorKind argument is passed.
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val raw = errorBody?.error
                Resource.Error(raw?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
            }
        }
    } catch (t: Throwable) {
        // Rethrowing lets a cancelled caller scope stop normally instead of being reported as a
        // failed load.
        if (t is CancellationException) throw t
        // Only failures that isNetworkError recognises get the server-unavailable message and the
        // Network kind; all others are printed and reported as generic.
        if (isNetworkError(t)) Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
        else { t.printStackTrace(); Resource.Error(UiMessage.Resource(Res.string.error_generic)) }
    }

    suspend fun sendMessage(sessionId: String, content: String): Resource<ChatMessageDto> = try {
        val response = client.post("$baseUrl/$sessionId/messages") {
            contentType(ContentType.Application.Json)
            // The JSON content type is what makes the JSON plugin serialize the request object
            // into the body.
            setBody(SendChatMessageRequest(content))
        }
        when {
            // The server's reply is decoded as the single saved message.
            response.status.isSuccess() -> Resource.Success(response.body())
            response.status == HttpStatusCode.Unauthorized ->
                Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
            // A send rejected for quota keeps the server's explanation when its body parses.
            response.status == HttpStatusCode.PaymentRequired -> {
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val raw = errorBody?.error
                Resource.Error(
                    raw?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                    ErrorKind.QuotaExceeded
                )
            }
            else -> {
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val raw = errorBody?.error
                Resource.Error(raw?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
            }
        }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        if (isNetworkError(t)) Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
        else { t.printStackTrace(); Resource.Error(UiMessage.Resource(Res.string.error_generic)) }
    }

    // Uses the same path as the load and the send, so a later getMessages on this session reads
    // back the result of the deletion.
    suspend fun clearThread(sessionId: String): Resource<Unit> = try {
        val response = client.delete("$baseUrl/$sessionId/messages")
        when {
            // Any 2xx, such as 204 with an empty body, gives Success(Unit) without reading the
            // body.
            response.status.isSuccess() -> Resource.Success(Unit)
            response.status == HttpStatusCode.Unauthorized ->
                Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
            response.status == HttpStatusCode.PaymentRequired -> {
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val raw = errorBody?.error
                Resource.Error(
                    raw?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                    ErrorKind.QuotaExceeded
                )
            }
            else -> {
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val raw = errorBody?.error
                Resource.Error(raw?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
            }
        }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        if (isNetworkError(t)) Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
        else { t.printStackTrace(); Resource.Error(UiMessage.Resource(Res.string.error_generic)) }
    }
}
