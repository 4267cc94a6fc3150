package ai.garvozo.feature.history.data

import ai.garvozo.TranscriptSegmentDto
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

class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {
    /**
     * Fetches the transcript segments for a given summary from the backend.
     * Returns a Flow that emits: Loading, then Success with segments or Error.
     */
    fun getTranscriptSegments(id: String): Flow<Resource<List<TranscriptSegmentDto>>> = flow {
        // Collectors see Loading before any request is made.
        emit(Resource.Loading)
        // The result is built inside the try; emitting it happens outside so downstream errors are not caught here.
        val resource: Resource<List<TranscriptSegmentDto>> = try {
            val response: HttpResponse = httpClient.get("$baseUrl/summary/$id/transcript")
            if (response.status.isSuccess()) {
                // A body that fails to deserialize throws and is reported by the catch, not as
                // Success.
                val segments = response.body<List<TranscriptSegmentDto>>()
                Resource.Success(segments)
            } else if (response.status == HttpStatusCode.Unauthorized) {
                // Status 401 ignores any response body and always shows the auth-expired text.
                Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
            } else if (response.status == HttpStatusCode.PaymentRequired) {
                // A missing or malformed error body must not throw into the catch below, so it
                // falls back to the generic message.
                val errorResponse = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorResponse?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                // Status 402 keeps the server's text when present but is tagged QuotaExceeded so
                // collectors can tell it apart.
                Resource.Error(message, ErrorKind.QuotaExceeded)
            } else {
                val errorResponse = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorResponse?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message)
            }
        } catch (e: Throwable) {
            if (e.isNetworkError()) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                // Only non-network failures are printed; network errors map to the
                // server-unavailable message.
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        emit(resource)
    }
}
