package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

/**
 * Every outcome, including thrown exceptions, comes back as a Resource, so callers of
 * markAsNoSpeech need no try/catch.
 */
class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Marks a session as having no speech by POSTing to the
     * `/summary/{id}/no-speech` endpoint and maps the outcome to a Resource.
     */
    suspend fun markAsNoSpeech(sessionId: String): Resource<Unit> = runCatching {
        val response: HttpResponse = httpClient.post("$baseUrl/summary/$sessionId/no-speech") {
            contentType(ContentType.Application.Json)
        }

        when {
            response.status.isSuccess() -> {
                // The map is discarded, but decoding still runs, so a 2xx whose body is not a JSON
                // object of strings throws and ends in the catch branch as an error.
                response.body<Map<String, String>>()
                Resource.Success(Unit)
            }
            response.status == HttpStatusCode.Unauthorized ->
                Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    kind = ErrorKind.Auth,
                )
            // 402 is reported with the QuotaExceeded kind.
            response.status == HttpStatusCode.PaymentRequired -> {
                // Use the backend's error text when the body can be read, else a generic message
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message, kind = ErrorKind.QuotaExceeded)
            }
            else -> {
                // Any other non-2xx status leaves kind at its default.
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message)
            }
        }
    }.getOrElse { t ->
        when {
            // Transport failures get the Network kind and a server-unavailable message instead of
            // the generic one.
            isNetworkError(t) -> Resource.Error(
                UiMessage.Resource(Res.string.error_server_unavailable),
                kind = ErrorKind.Network,
            )
            else -> {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }
}
