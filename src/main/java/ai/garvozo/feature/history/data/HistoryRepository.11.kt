package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

/**
 * baseUrl is joined with a leading slash, so it should not end with one.
 */
class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {
    // Streams the keyword matches for a summary: loading first, then success or an error state.
    fun getMatches(summaryId: String): Flow<Resource<List<KeywordMatchDto>>> = flow {
        emit(Resource.Loading)
        // Request and body parsing share one try, so an unparseable success body is emitted as an
        // error, not thrown from the flow.
        emit(try {
            val response = httpClient.get("$baseUrl/summary/$summaryId/matches")
            when {
                response.status.isSuccess() -> Resource.Success(response.body<List<KeywordMatchDto>>())
                // A 401 ignores the response body and always shows the auth-expired message.
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    ErrorKind.Auth,
                )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // runCatching means a non-JSON or mismatched error body falls back to the
                    // generic message, as does a null error field.
                    val error = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(
                        error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                        ErrorKind.QuotaExceeded,
                    )
                }
                else -> {
                    val error = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (t: Throwable) {
            // Only network failures map to the server-unavailable message; anything else is
            // printed and reported as generic.
            if (t.isNetworkError()) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    ErrorKind.Network,
                )
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        })
    }
}
