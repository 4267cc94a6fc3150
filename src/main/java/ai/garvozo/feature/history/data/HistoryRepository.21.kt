package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository(
    private val httpClient: HttpClient,
    private val _summaries: MutableStateFlow<Resource<List<SummaryDto>>>,
    private val baseUrl: String
) {
    suspend fun updateStatus(id: String, status: String): Resource<Unit> {
        val result = try {
            val response = httpClient.patch("$baseUrl/summary/$id/status") {
                contentType(ContentType.Application.Json)
                setBody(UpdateStatusRequest(status))
            }

            when {
                response.status.isSuccess() -> Resource.Success(Unit)
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                // A 402 keeps the server's error text when present and is tagged as QuotaExceeded.
                response.status == HttpStatusCode.PaymentRequired -> {
                    // Parsing the error body is wrapped so that a missing or malformed JSON body
                    // falls back to the generic message instead of reaching the catch block.
                    val b = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val msg = b?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(msg, ErrorKind.QuotaExceeded)

                }
                else -> {
                    val b = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(b?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (e: Throwable) {
            // Connectivity failures get the Network kind. Any other exception is logged and
            // reported with the generic message.
            if (isNetworkError(e)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        
        // Local state update
        if (result is Resource.Success) {
            // The cached list is patched only after the server accepted the change, and only when
            // it already holds data. Any other state is left untouched.
            val currentResource = _summaries.value
            if (currentResource is Resource.Success) {
                // Every summary with this id gets the new status. Other entries stay the same
                // instances.
                val updatedList = currentResource.data.map { summary ->
                    if (summary.id == id) summary.copy(status = status) else summary
                }
                _summaries.value = Resource.Success(updatedList)
            }
        }
        
        return result
    }
}
