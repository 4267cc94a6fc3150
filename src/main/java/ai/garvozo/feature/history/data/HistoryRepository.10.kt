package ai.garvozo.feature.history.data

import ai.garvozo.PartialRequest
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

internal class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    suspend fun generatePartialSummary(
        sessionId: String,
        text: String,
        startMs: Long,
        endMs: Long,
        language: String?,
    ): Resource<PartialSummaryDto> {
        // Error bodies carry {"error": "..."}. Surface it verbatim.
        suspend fun errorMessage(response: HttpResponse): UiMessage {
            // runCatching keeps an empty or non-JSON error body from throwing into the outer
            // catch; the generic message is used instead.
            val body = runCatching { response.body<InternalErrorResponse>().error }.getOrNull()
            return body?.let { UiMessage.Dynamic(it) }
                ?: UiMessage.Resource(Res.string.error_generic)
        }

        // Every outcome is returned as a Resource; no exception leaves this method.
        return try {
            val response = httpClient.post("$baseUrl/summary/partial") {
                contentType(ContentType.Application.Json)
                setBody(PartialRequest(sessionId, text, startMs, endMs, language))
            }
            when {
                // If a 2xx body fails to deserialize, the exception reaches the catch below and
                // becomes a generic error.
                response.status.isSuccess() -> Resource.Success(response.body<PartialSummaryDto>())
                // A 401 ignores the body and always shows the fixed auth-expired message.
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth,
                    )

                // Quota exhausted (HTTP 402).
                response.status == HttpStatusCode.PaymentRequired ->
                    Resource.Error(errorMessage(response), kind = ErrorKind.QuotaExceeded)

                else -> Resource.Error(errorMessage(response))
            }
        } catch (throwable: Throwable) {
            // Only network failures get ErrorKind.Network; every other throwable is logged and
            // returned as a generic error with no kind.
            if (throwable.isNetworkError()) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network,
                )
            } else {
                throwable.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }
}
