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
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {
    // Reads the summary configuration; falls back to 900 seconds when the interval is missing.
    suspend fun getPartialSummaryInterval(): Resource<Long> {
        val res: Resource<Map<String, Long>> = try {
            val response = httpClient.get("$baseUrl/summary/config")
            if (response.status.isSuccess()) {
                val config = response.body<Map<String, Long>>()
                Resource.Success(config)
            } else {
                // A 401 is mapped to the Auth kind without reading the response body.
                if (response.status == HttpStatusCode.Unauthorized) {
                    Resource.Error(
                        message = UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth
                    )
                } else if (response.status == HttpStatusCode.PaymentRequired) {
                    // The 402 body may be absent or not match InternalErrorResponse. runCatching
                    // then yields null, and the generic message is used instead.
                    val error = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = error?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message = message, kind = ErrorKind.QuotaExceeded)
                } else {
                    val error = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = error?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message = message)
                }
            }
        } catch (t: Throwable) {
            // Only network failures get the Network kind. Any other throwable is logged and
            // reported as a generic error.
            if (t.isNetworkError()) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), kind = ErrorKind.Network)
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        // Errors are rebuilt rather than cast because the type parameter changes from Map to Long.
        // A missing key yields 900, but a present key is used as is, even zero.
        return when (res) {
            is Resource.Success -> Resource.Success(res.data["partialSummaryIntervalSeconds"] ?: 900L)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }
}
