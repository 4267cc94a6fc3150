package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {

    // Starts summary generation for a session; the response body is dropped and only the outcome is kept.
    suspend fun startSummaryGeneration(sessionId: String): Resource<Unit> {
        val res: Resource<Map<String, String>> = try {

            val response = httpClient.post("$baseUrl/summary/$sessionId/generate") {
                contentType(ContentType.Application.Json)
            }

            when {
                // A 2xx body that isn't a flat string map makes body() throw, which the catch
                // below turns into an error.
                response.status.isSuccess() -> Resource.Success(response.body<Map<String, String>>())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    ErrorKind.Auth
                )

                response.status == HttpStatusCode.PaymentRequired -> {
                    // runCatching keeps a 402 with a missing or malformed body a QuotaExceeded
                    // error, falling back to the generic text.
                    val errorBody = runCatching {
                        response.body<InternalErrorResponse>()
                    }.getOrNull()
                    Resource.Error(
                        errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic),
                        ErrorKind.QuotaExceeded
                    )
                }

                else -> {
                    val errorBody = runCatching {
                        response.body<InternalErrorResponse>()
                    }.getOrNull()
                    Resource.Error(
                        errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                    )
                }
            }
        } catch (t: Throwable) {
            if (t.isNetworkError()) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    ErrorKind.Network
                )
            } else {
                // Only non-network failures are printed.
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }

        // Only the outcome leaves this method: message and kind pass through unchanged. The
        // Loading branch exists so the when is exhaustive, though the try above never produces
        // Loading.
        return when (res) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }

}
