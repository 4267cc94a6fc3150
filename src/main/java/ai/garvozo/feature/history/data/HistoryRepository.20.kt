package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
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
    // Posts a reprocess request for a summary and turns the outcome into a Resource.
    suspend fun reprocessSummary(summaryId: String): Resource<Unit> {
        // The success body must decode as a string-to-string map even though it is discarded
        // later; a body that fails to decode throws into the catch below instead of counting as
        // success.
        val res: Resource<Map<String, String>> = try {
            val response = httpClient.post("$baseUrl/summary/$summaryId/reprocess") {
                contentType(ContentType.Application.Json)
            }
            when {
                response.status.isSuccess() -> Resource.Success(response.body<Map<String, String>>())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    ErrorKind.Auth,
                )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // runCatching lets a missing or unreadable error body fall back to the generic
                    // message instead of throwing.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message, ErrorKind.QuotaExceeded)
                }
                else -> {
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message)
                }
            }
        } catch (t: Throwable) {
            if (isNetworkError(t)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        // Only the Success-or-Error outcome leaves this method; the decoded map is dropped for
        // Unit. Loading is never built above.
        return when (res) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }

}
