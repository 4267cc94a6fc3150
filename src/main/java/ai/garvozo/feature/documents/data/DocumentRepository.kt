/*
 * Wraps a documents HTTP API for one signed-in user: each public method sends one request through
 * a shared Ktor CIO client and returns a Resource instead of throwing. The client decodes JSON
 * bodies and attaches a bearer token per request when one exists. Every call goes through
 * safeApiCall, which turns success bodies, HTTP error statuses and thrown exceptions into Success
 * or Error values with an ErrorKind for the caller to branch on. The class holds no state besides
 * the client and base URL, so calls can run in any order.
 */
package ai.garvozo.feature.documents.data

import ai.garvozo.auth.supabase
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
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable
import kotlin.coroutines.cancellation.CancellationException

class DocumentRepository(
    /** The signed-in user's access token, read for each request (tests hand one in). */
    private val accessToken: () -> String? = { supabase.auth.currentAccessTokenOrNull() },
) {
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json() }
        install(HttpTimeout) {
            // Requests may run up to 120 seconds in total and between socket packets, and
            // connecting may take 30; exceeding these throws, which safeApiCall's catch turns into
            // an Error.
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 120_000
            connectTimeoutMillis = 30_000
        }
        defaultRequest {
            // When the token provider returns null, the request is sent with no Authorization
            // header.
            accessToken()?.let {
                header(HttpHeaders.Authorization, "Bearer $it")
            }
        }
    }

    // Every endpoint path is built from this, e.g. getDocument("abc") requests baseUrl followed by
    // "/abc".
    private val baseUrl = "${ApiEndpoints.http}/documents"

    suspend fun generateDocument(
        sessionId: String,
        type: String,
        prompt: String? = null,
    ): Resource<Map<String, String>> = safeApiCall {
        // The success body is decoded as a JSON object of string values.
        client.post("$baseUrl/generate") {
            contentType(ContentType.Application.Json)
            setBody(GenerateDocumentRequest(sessionId, type, prompt))
        }
    }

    suspend fun listDocuments(sessionId: String): Resource<List<DocumentDto>> = safeApiCall {
        client.get(baseUrl) {
            // The session is sent as a query parameter, not in the path.
            parameter("sessionId", sessionId)
        }
    }

    suspend fun getDocument(id: String): Resource<DocumentDto> = safeApiCall {
        client.get("$baseUrl/$id")
    }

    suspend fun updateDocumentContent(id: String, content: String): Resource<Unit> = safeApiCall {
        client.post("$baseUrl/$id/content") {
            contentType(ContentType.Application.Json)
            // A one-entry map serializes to a JSON object such as {"content": "..."}.
            setBody(mapOf("content" to content))
        }
    }

    suspend fun deleteDocument(id: String): Resource<Unit> = safeApiCall {
        client.delete("$baseUrl/$id")
    }

    suspend fun updateDocumentTitle(id: String, title: String): Resource<Unit> = safeApiCall {
        client.patch("$baseUrl/$id/title") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("title" to title))
        }
    }

    // Maps the response to a Resource: 401 is an auth error, 402 a quota error,
    // other failures use the server's `error` message when there is one.
    private suspend inline fun <reified T> safeApiCall(
        request: () -> HttpResponse,
    ): Resource<T> {
        return try {
            val response = request()
            if (response.status.isSuccess()) {
                // For Unit results the body is never read, so a successful response with an empty
                // body cannot fail decoding.
                if (T::class == Unit::class) @Suppress("UNCHECKED_CAST") Resource.Success(Unit as T)
                else Resource.Success(response.body<T>())
            } else {
                val status = response.status
                if (status == HttpStatusCode.Unauthorized) {
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth,
                    )
                } else {
                    // runCatching keeps a non-JSON or mismatched error body from throwing into the
                    // catch below; it just yields null.
                    val body = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    // A 500 with {"error":"x"} becomes Dynamic("x") with the default kind; a 402
                    // with no readable body gets the generic message and QuotaExceeded.
                    val message = body?.error?.let(UiMessage::Dynamic)
                        ?: UiMessage.Resource(Res.string.error_generic)
                    if (status == HttpStatusCode.PaymentRequired) {
                        Resource.Error(message, kind = ErrorKind.QuotaExceeded)
                    } else {
                        Resource.Error(message)
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable would also swallow coroutine cancellation, so it is rethrown to
            // let the caller's scope cancel normally.
            if (e is CancellationException) throw e
            if (isNetworkError(e)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network,
                )
            } else {
                // Only non-network failures, such as decoding errors, are printed before being
                // reported with the generic message.
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }
}
