/*
 * Wraps the keyword-lists HTTP API in repository calls made through a Ktor client: fetch all
 * lists, create a list, rename a list, add a keyword, delete a list and delete a keyword. Each
 * public method returns a cold flow that emits Loading and then exactly one result from
 * safeApiCall. safeApiCall turns the response, or a thrown exception, into Success or Error. No
 * request is sent until the flow is collected, and each new collection sends the request again.
 */
package ai.garvozo.feature.keywords.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import ai.garvozo.net.ApiEndpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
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
import kotlin.coroutines.cancellation.CancellationException

class KeywordListsRepositoryImpl(private val client: HttpClient) : KeywordListsRepository {

    /**
     * Read once when the repository is built, so every URL below uses the same base.
     */
    private val baseUrl = ApiEndpoints.http

    override fun fetchLists(): Flow<Resource<List<KeywordListDto>>> = flow {
        emit(Resource.Loading)
        emit(safeApiCall { client.get("$baseUrl/keyword-lists") })
    }

    override fun createList(name: String): Flow<Resource<KeywordListDto>> = flow {
        emit(Resource.Loading)
        emit(safeApiCall {
            client.post("$baseUrl/keyword-lists") {
                contentType(ContentType.Application.Json)
                setBody(CreateListRequest(name))
            }
        })
    }

    /**
     * The rename is sent as a PUT with the same request body type that createList uses.
     */
    override fun updateList(listId: String, name: String): Flow<Resource<KeywordListDto>> = flow {
        emit(Resource.Loading)
        emit(safeApiCall {
            client.put("$baseUrl/keyword-lists/$listId") {
                contentType(ContentType.Application.Json)
                setBody(CreateListRequest(name))
            }
        })
    }

    override fun addKeyword(listId: String, value: String): Flow<Resource<KeywordDto>> = flow {
        emit(Resource.Loading)
        emit(safeApiCall {
            client.post("$baseUrl/keyword-lists/$listId/keywords") {
                contentType(ContentType.Application.Json)
                setBody(AddKeywordRequest(value))
            }
        })
    }

    override fun deleteList(listId: String): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading)
        emit(safeApiCall { client.delete("$baseUrl/keyword-lists/$listId") })
    }

    override fun deleteKeyword(listId: String, keywordId: String): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading)
        emit(safeApiCall { client.delete("$baseUrl/keyword-lists/$listId/keywords/$keywordId") })
    }

    // Maps the response status to a Resource; 401 and 402 get their own error kinds,
    // and the server's error text is used when the error body can be read.
    @Suppress("UNCHECKED_CAST")
    private suspend inline fun <reified T> safeApiCall(request: () -> HttpResponse): Resource<T> =
        try {
            val response = request()
            when {
                response.status.isSuccess() -> {
                    // T is reified, so the Unit check can happen at runtime: the delete calls skip
                    // reading the body, and the other calls deserialize it into T.
                    val body: T = if (T::class == Unit::class) Unit as T else response.body()
                    Resource.Success(body)
                }
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                response.status == HttpStatusCode.PaymentRequired -> {
                    // runCatching covers a missing or unreadable error body, which falls back to
                    // the generic message. For example, a 402 whose body has a non-null error text
                    // gives a Dynamic message with the QuotaExceeded kind.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message, ErrorKind.QuotaExceeded)
                }
                else -> {
                    // Any other non-success status, such as a 500, follows the same fallback but
                    // leaves the error kind at its default.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message)
                }
            }
        } catch (t: Throwable) {
            // Rethrowing cancellation lets the collector's cancellation stop the flow instead of
            // being turned into an emitted Error.
            if (t is CancellationException) throw t
            // Failures that isNetworkError recognizes get the Network kind, so the UI can tell
            // them apart from other failures.
            if (isNetworkError(t)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                // Other exceptions have their stack trace printed before the generic error is
                // returned.
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
}
