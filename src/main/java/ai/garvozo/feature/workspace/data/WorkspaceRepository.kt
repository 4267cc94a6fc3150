/*
 * Wraps the backend's workspace endpoints, plus the one that moves a summary into a workspace, as
 * cold flows that each send one HTTP request through the shared Ktor client. Every flow emits
 * Loading and then one Success or Error, and each new collection sends the request again. Status
 * codes and thrown failures are turned into Resource values carrying a UiMessage and, for some
 * cases, an ErrorKind, so request and decoding failures reach callers as data rather than
 * exceptions. Apart from the client and the base URL no state is shared, so the methods can be
 * called in any order.
 */
package ai.garvozo.feature.workspace.data

import ai.garvozo.CreateWorkspaceRequest
import ai.garvozo.MoveSessionRequest
import ai.garvozo.UpdateWorkspaceRequest
import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import ai.garvozo.net.ApiEndpoints

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.call.body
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

/**
 * Workspace management over the backend (`/workspaces`). Errors map to [UiMessage] here.
 */
class WorkspaceRepository(private val client: HttpClient) {
    /**
     * Evaluated once when the repository is constructed, so a later change to ApiEndpoints.http
     * does not reach an existing instance; every request URL below is built by appending a path to
     * it.
     */
    private val baseUrl: String = ApiEndpoints.http

    /**
     * Fetches all workspaces as one list; an empty JSON array becomes a Success with an empty
     * list, not an Error.
     */
    fun list(): Flow<Resource<List<WorkspaceDto>>> =
        flow {
            // Emitted before the request starts, so a collector always sees Loading first, even
            // when the request fails immediately.
            emit(Resource.Loading)
            val result =
                try {
                    val response = client.get("$baseUrl/workspaces")
                    when {
                        // isSuccess accepts the whole 2xx range; if the body cannot be decoded as
                        // a list, the exception skips the remaining branches and is classified by
                        // the catch block below.
                        response.status.isSuccess() -> Resource.Success(response.body<List<WorkspaceDto>>())
                        // A 401 is mapped without reading the body, so any server message is
                        // dropped and the UI gets the fixed auth-expired text with the Auth kind.
                        response.status == HttpStatusCode.Unauthorized ->
                            Resource.Error(
                                UiMessage.Resource(Res.string.error_auth_expired),
                                kind = ErrorKind.Auth
                            )
                        response.status == HttpStatusCode.PaymentRequired -> {
                            // runCatching turns a body that cannot be decoded into null, and a
                            // decoded body with a null error field ends the same way; either case
                            // falls back to the generic string, while a readable error text is
                            // shown as is, still tagged QuotaExceeded.
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                                kind = ErrorKind.QuotaExceeded
                            )
                        }
                        else -> {
                            // No kind is passed for other statuses, so the Error carries whatever
                            // default Resource.Error declares; for example, a 500 whose body has
                            // error set to some text yields UiMessage.Dynamic with that text.
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Throwable is caught above, which would also catch coroutine cancellation;
                    // rethrowing it lets cancellation propagate instead of being reported as an
                    // error.
                    if (e is CancellationException) throw e
                    // Only failures that isNetworkError recognises get the Network kind and the
                    // server-unavailable text; all other failures take the generic branch.
                    if (isNetworkError(e)) {
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_server_unavailable),
                            kind = ErrorKind.Network
                        )
                    } else {
                        // Unexpected failures are printed so they are not lost, then reported with
                        // the generic text and no kind.
                        e.printStackTrace()
                        Resource.Error(UiMessage.Resource(Res.string.error_generic))
                    }
                }
            // Emitting outside the try keeps exceptions thrown by the downstream collector out of
            // the catch block above, so they are not turned into an Error and emitted again.
            emit(result)
        }

    /**
     * Sends name and color as a CreateWorkspaceRequest and, on success, returns the workspace
     * decoded from the response, so any server-assigned fields come from the server rather than
     * from the arguments.
     */
    fun create(
        name: String,
        color: String?
    ): Flow<Resource<WorkspaceDto>> =
        flow {
            emit(Resource.Loading)
            val result =
                try {
                    val response =
                        client.post("$baseUrl/workspaces") {
                            // The JSON content type tells the client's serialization setup to
                            // encode the request object as JSON.
                            contentType(ContentType.Application.Json)
                            setBody(CreateWorkspaceRequest(name = name, color = color))
                        }
                    when {
                        // A 2xx response whose body is not a single WorkspaceDto throws during
                        // decoding and ends up as a generic or network Error via the catch block.
                        response.status.isSuccess() -> Resource.Success(response.body<WorkspaceDto>())
                        response.status == HttpStatusCode.Unauthorized ->
                            Resource.Error(
                                UiMessage.Resource(Res.string.error_auth_expired),
                                kind = ErrorKind.Auth
                            )
                        // Same 402 handling as list: a server-supplied error text wins over the
                        // generic string, and the kind is QuotaExceeded.
                        response.status == HttpStatusCode.PaymentRequired -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                                kind = ErrorKind.QuotaExceeded
                            )
                        }
                        else -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Rethrown for the same reason as in list, so cancelling the collector stops
                    // the request without emitting an Error.
                    if (e is CancellationException) throw e
                    if (isNetworkError(e)) {
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_server_unavailable),
                            kind = ErrorKind.Network
                        )
                    } else {
                        e.printStackTrace()
                        Resource.Error(UiMessage.Resource(Res.string.error_generic))
                    }
                }
            emit(result)
        }

    /**
     * PATCHes one workspace; id is placed into the URL path by string templating, and name or
     * color may be null in the UpdateWorkspaceRequest body.
     */
    fun update(
        id: String,
        name: String?,
        color: String?
    ): Flow<Resource<WorkspaceDto>> =
        flow {
            emit(Resource.Loading)
            val result =
                try {
                    val response =
                        client.patch("$baseUrl/workspaces/$id") {
                            contentType(ContentType.Application.Json)
                            setBody(UpdateWorkspaceRequest(name = name, color = color))
                        }
                    when {
                        // The updated workspace is read from the response, so callers should use
                        // this value rather than merging their own arguments.
                        response.status.isSuccess() -> Resource.Success(response.body<WorkspaceDto>())
                        response.status == HttpStatusCode.Unauthorized ->
                            Resource.Error(
                                UiMessage.Resource(Res.string.error_auth_expired),
                                kind = ErrorKind.Auth
                            )
                        response.status == HttpStatusCode.PaymentRequired -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                                kind = ErrorKind.QuotaExceeded
                            )
                        }
                        else -> {
                            // Any non-2xx status other than 401 and 402, including 404 for an
                            // unknown id, reaches this branch.
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    if (isNetworkError(e)) {
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_server_unavailable),
                            kind = ErrorKind.Network
                        )
                    } else {
                        e.printStackTrace()
                        Resource.Error(UiMessage.Resource(Res.string.error_generic))
                    }
                }
            // As in the other methods, the flow ends after this second emission.
            emit(result)
        }

    /** @param moveTo where its sessions go; sent as the `moveTo` query parameter when not `null`. */
    fun delete(
        id: String,
        moveTo: String?
    ): Flow<Resource<Unit>> =
        flow {
            // Deletion still emits Loading first, so a caller's progress state behaves the same as
            // for the other operations.
            emit(Resource.Loading)
            val result =
                try {
                    val response =
                        client.delete("$baseUrl/workspaces/$id") {
                            if (moveTo != null) parameter("moveTo", moveTo)
                        }
                    when {
                        // The response body is never read on success; any 2xx, including one with
                        // an empty body, yields Success(Unit).
                        response.status.isSuccess() -> Resource.Success(Unit)
                        response.status == HttpStatusCode.Unauthorized ->
                            Resource.Error(
                                UiMessage.Resource(Res.string.error_auth_expired),
                                kind = ErrorKind.Auth
                            )
                        // Even for a delete, a 402 is read for an error text and tagged
                        // QuotaExceeded.
                        response.status == HttpStatusCode.PaymentRequired -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                                kind = ErrorKind.QuotaExceeded
                            )
                        }
                        else -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown here too, so an abandoned delete produces no Error
                    // value.
                    if (e is CancellationException) throw e
                    if (isNetworkError(e)) {
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_server_unavailable),
                            kind = ErrorKind.Network
                        )
                    } else {
                        e.printStackTrace()
                        Resource.Error(UiMessage.Resource(Res.string.error_generic))
                    }
                }
            emit(result)
        }

    /**
     * Moves one summary into the workspace targetWorkspaceId, using the summary path with the
     * target id in the JSON body instead of a workspace path.
     */
    fun moveSession(
        summaryId: String,
        targetWorkspaceId: String
    ): Flow<Resource<Unit>> =
        flow {
            emit(Resource.Loading)
            val result =
                try {
                    val response =
                        client.patch("$baseUrl/summary/$summaryId/workspace") {
                            contentType(ContentType.Application.Json)
                            setBody(MoveSessionRequest(workspaceId = targetWorkspaceId))
                        }
                    when {
                        // Like delete, success carries no data, so callers that show the summary's
                        // workspace must refresh it themselves, for example by collecting list
                        // again.
                        response.status.isSuccess() -> Resource.Success(Unit)
                        response.status == HttpStatusCode.Unauthorized ->
                            Resource.Error(
                                UiMessage.Resource(Res.string.error_auth_expired),
                                kind = ErrorKind.Auth
                            )
                        // The 402 and fallback branches follow the same order as the other
                        // methods, so a quota response never reaches the generic branch.
                        response.status == HttpStatusCode.PaymentRequired -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                                kind = ErrorKind.QuotaExceeded
                            )
                        }
                        else -> {
                            val detail = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                            Resource.Error(
                                detail?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown before the network check, so a cancelled move is
                    // never reported as a network error.
                    if (e is CancellationException) throw e
                    if (isNetworkError(e)) {
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_server_unavailable),
                            kind = ErrorKind.Network
                        )
                    } else {
                        e.printStackTrace()
                        Resource.Error(UiMessage.Resource(Res.string.error_generic))
                    }
                }
            // Emits the single outcome after Loading; collecting this flow again sends the PATCH a
            // second time.
            emit(result)
        }
}
