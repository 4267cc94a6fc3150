package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository() {

    private lateinit var httpClient : HttpClient
    private lateinit var baseUrl : String

    // Cache for the resolved summaries list
    private lateinit var summaries: StateFlow<Resource<List<SummaryDto>>>

    /**
     * Fetch the full list of summaries from the Garvozo server and map any
     * HTTP error into a structured [Resource.Error].
     */
    private suspend fun fetchSummaries(): Resource<List<SummaryDto>> {
        return try {
            println("HistoryRepo: Fetching summaries from API")
            val response = httpClient.get("$baseUrl/summary")

            when {
                response.status.isSuccess() -> {
                    // If the success body fails to deserialize, the exception is caught below and
                    // handled like any other failure, so callers never see a partial list.
                    val list = response.body<List<SummaryDto>>()
                    Resource.Success(list)
                }
                // A 401 ignores the response body and always maps to the auth-expired message.
                response.status == HttpStatusCode.Unauthorized -> {
                    Resource.Error(
                        message = UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth
                    )
                }
                response.status == HttpStatusCode.PaymentRequired -> {
                    // A 402 still yields QuotaExceeded even when its body can't be parsed or has
                    // no error text. In that case the generic message is used instead.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(
                        message = message,
                        kind = ErrorKind.QuotaExceeded
                    )
                }
                else -> {
                    // Prefer the server's own error text, fall back to a generic message
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(
                        message = message
                    )
                }
            }
        } catch (t: Throwable) {
            // Only network failures get the Network kind and the server-unavailable text. Every
            // other throwable is printed and reported with the generic message.
            if (t.isNetworkError()) {
                Resource.Error(
                    message = UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }

    fun listSummaries(): Flow<Resource<List<SummaryDto>>> {
        return summaries
    }

    /**
     * This returns the same flow instance as listSummaries.
     */
    fun getRealtimeSummaries(): Flow<Resource<List<SummaryDto>>> {
        return summaries
    }
}
