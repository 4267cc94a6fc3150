package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository(private val httpClient: HttpClient, private val baseUrl: String) {

    // Requests the summaries for each of these statuses and merges the successful
    // results; a status whose request fails is skipped.
    suspend fun listIncompleteLocalSessions(): Resource<List<SummaryDto>> {
        val stuckStatuses = listOf(
            "TRANSCRIBING_LOCAL",
            "DIARIZING_LOCAL",
            "UPLOADING_TRANSCRIPT",
            "RECORDING",
            "PROCESSING"
        )
        val allStuck = mutableListOf<SummaryDto>()
        // One request per status, sent one after another; merged results keep the order of
        // stuckStatuses.
        for (status in stuckStatuses) {
            val res: Resource<List<SummaryDto>> = try {
                val response = httpClient.get("$baseUrl/summary") {
                    parameter("status", status)
                }
                when {
                    // If the body can't be read as a list, the exception goes to the catch below,
                    // and this status adds nothing.
                    response.status.isSuccess() -> Resource.Success(response.body<List<SummaryDto>>())
                    response.status == HttpStatusCode.Unauthorized ->
                        Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                    response.status == HttpStatusCode.PaymentRequired -> {
                        // runCatching means an error body that is missing or can't be parsed falls
                        // back to the generic message instead of throwing.
                        val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                        val message: UiMessage = errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(message, ErrorKind.QuotaExceeded)
                    }
                    else -> {
                        val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                        val message: UiMessage = errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(message)
                    }
                }
            } catch (e: Throwable) {
                // Connectivity failures get their own message and kind; anything else is printed
                // and reported as generic.
                if (isNetworkError(e)) {
                    Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
                } else {
                    e.printStackTrace()
                    Resource.Error(UiMessage.Resource(Res.string.error_generic))
                }
            }
            if (res is Resource.Success) {
                allStuck.addAll(res.data)
            }
        }
        // The result is always Success: if every request fails, it holds an empty list.
        return Resource.Success(allStuck)
    }
}
