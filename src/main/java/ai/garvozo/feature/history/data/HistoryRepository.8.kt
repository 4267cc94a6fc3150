package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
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
    private val baseUrl: String,
) {
    /**
     * Deletes a summary by its ID.
     * Emits Resource.Loading first, then Resource.Success(Unit) or Resource.Error.
     */
    fun deleteSummary(id: String): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading)
        // Only the request and mapping sit inside try; emit runs after it, so exceptions thrown by
        // the collector are not turned into an Error.
        emit(try {
            val httpResponse = httpClient.delete("$baseUrl/summary/$id")
            when {
                // Any 2xx counts as deleted; the response body is never read.
                httpResponse.status.isSuccess() -> Resource.Success(Unit)
                httpResponse.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), kind = ErrorKind.Auth)
                httpResponse.status == HttpStatusCode.PaymentRequired -> {
                    // Parsing failures are absorbed here, so a missing or malformed body still
                    // yields QuotaExceeded with the generic text instead of falling into the catch
                    // and losing that kind.
                    val detail = runCatching { httpResponse.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(detail?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic), kind = ErrorKind.QuotaExceeded)
                }
                else -> {
                    val detail = runCatching { httpResponse.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(detail?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (e: Throwable) {
            // Only network failures get their own kind; anything else is logged and reported
            // generically.
            if (e.isNetworkError())
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), kind = ErrorKind.Network)
            else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        })
    }
}
