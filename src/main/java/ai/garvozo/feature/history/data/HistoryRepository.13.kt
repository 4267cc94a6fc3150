package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

/**
 * Sends summary edits to the server at baseUrl; each call returns a flow that emits exactly one
 * Resource.
 */
class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {

    /**
     * Manually update speaker names for a summary
     */
    fun updateSpeakerNames(summaryId: String, speakerNamesJson: String): Flow<Resource<Unit>> = flow {
        // The outcome is computed first and emitted once, outside the error handling
        val resource: Resource<Unit> = try {
            val response = httpClient.put("$baseUrl/summary/$summaryId/speakers") {
                contentType(ContentType.Application.Json)
                // speakerNamesJson is passed on as a string inside the request object, not parsed
                // here.
                setBody(UpdateSpeakersRequest(speakerNamesJson))
            }

            when {
                response.status.isSuccess() -> {
                    Resource.Success(Unit)
                }
                // An expired session gets the Auth kind so callers can tell it apart from other
                // failures.
                response.status == HttpStatusCode.Unauthorized -> {
                    Resource.Error(message = UiMessage.Resource(Res.string.error_auth_expired), kind = ErrorKind.Auth)
                }
                response.status == HttpStatusCode.PaymentRequired -> {
                    // If the body is not an InternalErrorResponse or has no error text, the
                    // generic message is used instead of failing.
                    val errorMsg = runCatching {
                        response.body<InternalErrorResponse>()
                    }.getOrNull()?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message = errorMsg, kind = ErrorKind.QuotaExceeded)
                }
                else -> {
                    val errorMsg = runCatching {
                        response.body<InternalErrorResponse>()
                    }.getOrNull()?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message = errorMsg)
                }
            }
        } catch (t: Throwable) {
            // Connection failures get the Network kind; anything else is logged and shown as
            // generic.
            if (t.isNetworkError()) {
                Resource.Error(
                    message = UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                t.printStackTrace()
                Resource.Error(message = UiMessage.Resource(Res.string.error_generic))
            }
        }
        // Emitting inside the try would let exceptions thrown by the collector be caught and
        // turned into an error, breaking flow exception transparency.
        emit(resource)
    }
}
