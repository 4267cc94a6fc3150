package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository internal constructor(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Envía un DELETE a `$baseUrl/summary` y emite el resultado como [Resource]:
     * primero [Resource.Loading], después éxito o error según la respuesta.
     */
    fun clearHistory(): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading)
        val resource =
            try {
                val res = httpClient.delete("$baseUrl/summary")
                when {
                    res.status.isSuccess() -> Resource.Success(Unit)
                    // A 401 ignores the body and always reports an expired session with the Auth
                    // kind.
                    res.status == HttpStatusCode.Unauthorized -> Resource.Error(
                        message = UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth,
                    )
                    // A 402 maps to QuotaExceeded and shows the server's error text when it sends
                    // one.
                    res.status == HttpStatusCode.PaymentRequired -> {
                        // A missing or unparsable error body falls back to the generic message
                        // here instead of reaching the catch below.
                        val body = runCatching { res.body<InternalErrorResponse>() }.getOrNull()
                        val msg = body?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(msg, ErrorKind.QuotaExceeded)
                    }
                    else -> {
                        val body = runCatching { res.body<InternalErrorResponse>() }.getOrNull()
                        val msg = body?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(msg)
                    }
                }
            } catch (t: Throwable) {
                // Only network failures get the Network kind; any other throwable is printed and
                // reported as a generic error.
                if (t.isNetworkError()) {
                    Resource.Error(
                        message = UiMessage.Resource(Res.string.error_server_unavailable),
                        kind = ErrorKind.Network,
                    )
                } else {
                    t.printStackTrace()
                    Resource.Error(UiMessage.Resource(Res.string.error_generic))
                }
            }
        // Emitting outside the try keeps exceptions thrown by the collector from being turned into
        // an error result.
        emit(resource)
    }
}
