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

class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {
    /**
     * Emits a loading state and then the outcome of the timeline request for the given summary.
     */
    fun getTimeline(summaryId: String): Flow<Resource<List<PartialSummaryDto>>> = flow {
        emit(Resource.Loading)

        // The result is built first and emitted outside the try, so a collector's exception is
        // never turned into an error state. The flow always emits exactly two values.
        val result: Resource<List<PartialSummaryDto>> = try {
            val response = httpClient.get("$baseUrl/summary/$summaryId/timeline")
            when {
                // If the success body fails to parse, the catch below reports a generic error.
                response.status.isSuccess() -> Resource.Success(response.body())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    message = UiMessage.Resource(Res.string.error_auth_expired),
                    kind = ErrorKind.Auth
                )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // runCatching means an unreadable or absent error body falls back to the
                    // generic message instead of reaching the outer catch.
                    val msg = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(
                        message = msg?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                        kind = ErrorKind.QuotaExceeded
                    )
                }
                else -> {
                    val msg = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(msg?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (e: Throwable) {
            // Only non-network failures are printed. Network failures map to ErrorKind.Network.
            if (e.isNetworkError()) {
                Resource.Error(
                    message = UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }

        emit(result)
    }

}
