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
import kotlinx.coroutines.flow.flow
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

// Holds the HTTP client and base URL and the getSummary flow, which emits a loading state
// and then the mapped result of the summary request.
class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {

    fun getSummary(id: String): Flow<Resource<SummaryDto>> = flow {
        // Loading is emitted before the request, so each collection sees Loading and then exactly
        // one result.
        emit(Resource.Loading)
        emit(
            try {
                val response = httpClient.get("$baseUrl/summary/$id")
                when {
                    // If a 2xx body fails to parse as SummaryDto, the exception reaches the catch
                    // below and becomes a generic error.
                    response.status.isSuccess() ->
                        Resource.Success(response.body<SummaryDto>())
                    // The 401 body is never read, so the message is always the fixed one.
                    response.status == HttpStatusCode.Unauthorized ->
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_auth_expired),
                            ErrorKind.Auth
                        )
                    response.status == HttpStatusCode.PaymentRequired -> {
                        // The body may be missing or may not match InternalErrorResponse.
                        // runCatching turns that into null, so a 402 still yields QuotaExceeded
                        // with the generic message.
                        val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                        val msg = errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(msg, ErrorKind.QuotaExceeded)
                    }
                    else -> {
                        val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                        val msg = errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(msg)
                    }
                }
            } catch (e: Throwable) {
                // Only network failures get the Network kind. Every other exception is printed and
                // shown generically.
                if (e.isNetworkError()) {
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_server_unavailable),
                        ErrorKind.Network
                    )
                } else {
                    e.printStackTrace()
                    Resource.Error(UiMessage.Resource(Res.string.error_generic))
                }
            }
        )
    }
}
