package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /** Uploads a locally produced transcript to the backend's
     *  `POST /summary/{sessionId}/transcript/local`, optionally asking
     *  for a summary. */
    @Suppress("LongParameterList")
    suspend fun saveLocalTranscript(
        sessionId: String,
        segments: List<LocalSegment>,
        language: String? = null,
        wantSummary: Boolean = false,
        detectedLanguage: String? = null,
        modelId: String? = null,
        append: Boolean = false,
    ): Resource<Unit> {
        // Append is sent as true or null, never false, so a non-append upload carries no explicit
        // false.
        val request = LocalTranscriptRequest(
            segments,
            language,
            wantSummary,
            detectedLanguage,
            modelId,
            if (append) true else null,
        )
        return try {
            val response = httpClient.post("$baseUrl/summary/$sessionId/transcript/local") {
                contentType(ContentType.Application.Json)
                setBody(request)
                timeout {
                    // Both limits apply only to this call, overriding any client-wide timeout.
                    requestTimeoutMillis = 30_000
                    socketTimeoutMillis = 30_000
                }
            }
            when {
                response.status.isSuccess() -> {
                    // The parsed map is discarded, but the read still matters: a success response
                    // whose body is not a string-to-int JSON map throws here and ends up as a
                    // generic error instead of Success.
                    response.body<Map<String, Int>>()
                    Resource.Success(Unit)
                }
                // A 401 body is not read; the message is always the fixed auth-expired text.
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        ErrorKind.Auth,
                    )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // A 402 body that fails to parse falls back to the generic message but still
                    // reports QuotaExceeded.
                    val body = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(
                        body?.error?.let(UiMessage::Dynamic)
                            ?: UiMessage.Resource(Res.string.error_generic),
                        ErrorKind.QuotaExceeded,
                    )
                }
                else -> {
                    val body = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(
                        body?.error?.let(UiMessage::Dynamic)
                            ?: UiMessage.Resource(Res.string.error_generic),
                    )
                }
            }
        } catch (t: Throwable) {
            if (t.isNetworkError()) Resource.Error(
                UiMessage.Resource(Res.string.error_server_unavailable),
                ErrorKind.Network,
            )
            else {
                // Only non-network failures are printed; network ones are expected and mapped to
                // ErrorKind.Network.
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }

}
