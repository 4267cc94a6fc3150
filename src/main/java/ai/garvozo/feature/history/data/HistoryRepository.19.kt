package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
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
    private val baseUrl: String
) {
    suspend fun requestSummaryGeneration(summaryId: String): Resource<Unit> {
        // Text sent by the server wins; a missing body or a null error field falls back to the
        // generic message.
        suspend fun messageOf(errorBody: InternalErrorResponse?): UiMessage =
            errorBody?.error?.let { UiMessage.Dynamic(it) }
                ?: UiMessage.Resource(Res.string.error_generic)

        return try {
            val response: HttpResponse = httpClient.post("$baseUrl/summary/$summaryId/generate-summary") {
                contentType(ContentType.Application.Json)
            }
            when {
                // The body must decode as a string map even though its value is dropped later; if
                // decoding throws, the catch below turns a 2xx into an error.
                response.status.isSuccess() -> Resource.Success(response.body<Map<String, String>>())
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                response.status == HttpStatusCode.PaymentRequired -> {
                    // Decoding is wrapped so a 402 with an unreadable body still reports
                    // QuotaExceeded, only with the generic text.
                    val parsed = runCatching { response.body<InternalErrorResponse>() }
                    Resource.Error(messageOf(parsed.getOrNull()), ErrorKind.QuotaExceeded)
                }
                else -> Resource.Error(messageOf(runCatching { response.body<InternalErrorResponse>() }.getOrNull()))
            }
        } catch (t: Throwable) {
            // Only network failures get their own kind; anything else is printed and reported as
            // generic.
            when {
                isNetworkError(t) -> Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
                else -> { t.printStackTrace(); Resource.Error(UiMessage.Resource(Res.string.error_generic)) }
            }
        }.let { when (it) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(it.message, it.kind)
            is Resource.Loading -> Resource.Loading
        } }
    }

}
