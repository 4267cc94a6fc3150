/*
 * Fetches the server's list of supported languages with a Ktor HTTP client and wraps the outcome
 * in a Resource: either the decoded list or an error that carries a UI message and sometimes an
 * ErrorKind. The one suspend method sends a GET to the languages path under the base URL. It then
 * branches on the HTTP status, and a catch block maps thrown failures. The only state is the
 * injected client and base URL, so calls need no order.
 */
package ai.garvozo.data.repository

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import ai.garvozo.net.ApiEndpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class LanguageRepository
    (
    private val client: HttpClient,
    private val baseUrl: String = ApiEndpoints.http
) {
    // Returns every outcome as a Resource instead of throwing, except cancellation.
    suspend fun getSupportedLanguages(): Resource<List<SupportedLanguage>> {
        return try {
            // The URL is the base URL with /api/languages appended directly.
            val response = client.get("$baseUrl/api/languages")

            if (response.status.isSuccess()) {
                val languages = response.body<List<SupportedLanguage>>()
                Resource.Success(languages)
            } else {
                when (response.status) {
                    // A 401 status always yields the fixed auth-expired message and the Auth kind,
                    // without reading the body.
                    HttpStatusCode.Unauthorized -> {
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_auth_expired),
                            kind = ErrorKind.Auth
                        )
                    }
                    HttpStatusCode.PaymentRequired -> {
                        // runCatching stops a malformed error body from reaching the outer catch;
                        // a server-supplied error string is shown as is, otherwise the generic
                        // message.
                        val error =
                            runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                        Resource.Error(
                            error?.let { UiMessage.Dynamic(it) }
                                ?: UiMessage.Resource(Res.string.error_generic),
                            kind = ErrorKind.QuotaExceeded
                        )
                    }
                    else -> {
                        val error =
                            runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                        // Other non-success statuses, such as 404 or 500, pass no kind, so
                        // Resource.Error's default applies.
                        Resource.Error(
                            error?.let { UiMessage.Dynamic(it) }
                                ?: UiMessage.Resource(Res.string.error_generic)
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            // Rethrowing keeps coroutine cancellation propagating instead of reporting it as an
            // error.
            if (t is CancellationException) throw t
            // Any other throwable lands here, including a failure to parse a successful body; only
            // network failures get the server-unavailable message and the Network kind.
            if (isNetworkError(t)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }
}
