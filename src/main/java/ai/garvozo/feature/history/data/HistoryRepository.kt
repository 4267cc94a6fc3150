/*
 * Turns the backend's summary and capture endpoints into calls whose outcome is a Resource, and
 * keeps one shared, observable copy of the summary list. The list lives in _summaries: refresh
 * fills it from GET /summary, prepareLocalSession reloads it after success, updateStatus patches
 * one entry, and an auth-session collector started in init reloads it on sign-in. Polling runs in
 * repoScope through pollingJob, and each start replaces the previous loop. Every request method
 * maps responses the same way: 2xx is success, 401 is Auth, 402 is QuotaExceeded carrying the
 * server's error text when readable, and other statuses are generic errors. Network exceptions
 * become Network errors; the try/catch methods rethrow cancellation.
 */
package ai.garvozo.feature.history.data

import ai.garvozo.PartialRequest
import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.auth.supabase
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import ai.garvozo.net.ApiEndpoints
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionSource
import io.github.jan.supabase.auth.status.SessionStatus
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.cio.readChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each instance starts its own session collector.
 *
 * baseUrl is joined with a leading slash, so it should not end with one.
 *
 * Sends summary edits to the server at baseUrl; each call returns a flow that emits exactly one
 * Resource.
 *
 * Every outcome, including thrown exceptions, comes back as a Resource, so callers of
 * markAsNoSpeech need no try/catch.
 */
class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String = ApiEndpoints.http,
) {

    // SupervisorJob + IO: a failing child does not cancel sibling coroutines.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The one mutable copy of the list; it starts as Loading until a refresh lands. In the code
     * here only refresh and updateStatus write it, but internal visibility lets other code in the
     * module replace it too.
     */
    internal val _summaries = MutableStateFlow<Resource<List<SummaryDto>>>(Resource.Loading)
    /**
     * A read-only view of _summaries. listSummaries, getRealtimeSummaries and getSummaries all
     * hand out this same object, so every collector sees the same updates and collecting never
     * starts a request.
     */
    val summaries: StateFlow<Resource<List<SummaryDto>>> = _summaries.asStateFlow()

    // ── Private state ─────────────────────────────────────────────────────────

    internal var pollingJob: Job? = null

    // ── Init ──────────────────────────────────────────────────────────────────

    init {
        // Watches the auth session for as long as the repository lives.
        repoScope.launch {
            // Only a fresh sign-in triggers refresh(); Authenticated from other sources, such as a
            // restored or refreshed session, leaves summaries unchanged. Sign-out stops polling and
            // resets to Loading so the previous user's list is not shown.
            supabase.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated ->
                        if (status.source is SessionSource.SignIn) refresh()
                    is SessionStatus.NotAuthenticated ->
                        SessionStatusCollector(this@HistoryRepository).emit(status)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Starts self-scheduling smart polling loop ([smartPolling]): refreshes every [intervalMs]
     * and stops itself once shouldContinue() returns false.
     */
    fun startSmartPolling(
        shouldContinue: () -> Boolean,
        intervalMs: Long = 12_000
    ) {
        // The old loop is cancelled before the new one is stored, so a second start replaces the
        // running loop instead of leaving two loops refreshing side by side.
        pollingJob?.cancel()
        // The Job is kept in pollingJob so that isPolling can inspect it and stopPolling or the
        // next start can cancel it; it runs on repoScope's IO dispatcher.
        pollingJob = repoScope.launch {
            // The loop gets this repository, the caller's interval (12 000 ms, or 12 s, by
            // default) and the caller's predicate, all unchanged.
            smartPolling(this@HistoryRepository, intervalMs, shouldContinue)
        }
    }

    /**
     * False when no loop was started, after stopPolling, or once the loop has finished on its own.
     * The field is not cleared in that last case, but a completed Job reports isActive as false.
     */
    fun isPolling(): Boolean = pollingJob?.isActive == true

    fun stopPolling() {
        // A safe call, so calling stopPolling with nothing running does nothing.
        pollingJob?.cancel()
        // The field is cleared after cancelling so that a later start does not cancel a Job that
        // is already dead, and so that isPolling reads false at once.
        pollingJob = null
    }

    /**
     * Refreshes the summaries list.
     */
    suspend fun refresh() {
        // Logs to stdout. refresh runs on the caller's coroutine: on IO when called from the init
        // collector, and on the caller's dispatcher otherwise.
        println("HistoryRepo: Refreshing summaries...")
        // fetchSummaries throws only on cancellation, so the when below sees every other outcome
        // as a Resource.
        val result = fetchSummaries()
        when (result) {
            is Resource.Success -> {
                // A successful fetch replaces the list as a whole, an empty list included. Entries
                // patched locally by updateStatus are overwritten by whatever the server now
                // returns.
                _summaries.value = result
            }
            is Resource.Error -> {
                // On error, keep existing in-memory list if available.
                val currentState = _summaries.value
                // With a list already shown, a failed reload (network drop, 401, 402, 500) is only
                // logged. The UI keeps the old items and never sees this error.
                if (currentState is Resource.Success) {
                    println("HistoryRepo: Refresh failed, keeping cached list. error=${result.message}")
                } else {
                    // With no list yet (Loading or an earlier Error), the error is published. A
                    // failing first load therefore ends in Error rather than staying on Loading.
                    _summaries.value = result
                }
            }
            is Resource.Loading -> {
                // Keep current state as is.
            }
        }
    }

    /**
     * Fetch the full list of summaries from the Garvozo server and map any
     * HTTP error into a structured [Resource.Error].
     */
    private suspend fun fetchSummaries(): Resource<List<SummaryDto>> {
        // The checks run in order: 2xx first, then 401 and 402, then the catch-all. Only those two
        // statuses get their own ErrorKind; any other status, for example 404 or 500, gets the
        // default kind.
        return try {
            println("HistoryRepo: Fetching summaries from API")
            // This is the unfiltered list. listIncompleteLocalSessions uses the same path with a
            // status query.
            val response = httpClient.get("$baseUrl/summary")

            when {
                response.status.isSuccess() -> {
                    // If the success body does not deserialize, the exception lands in the catch
                    // below. It becomes a generic error unless isNetworkError classifies it.
                    val list = response.body<List<SummaryDto>>()
                    Resource.Success(list)
                }
                // The body of a 401 is not read; the message is always the fixed auth-expired
                // string.
                response.status == HttpStatusCode.Unauthorized -> {
                    Resource.Error(
                        message = UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth
                    )
                }
                response.status == HttpStatusCode.PaymentRequired -> {
                    // runCatching keeps a 402 body that is not JSON, or has another shape, from
                    // throwing; getOrNull then gives null.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    // Both a missing body and a body whose error field is null fall back to the
                    // generic string. A non-null error text is shown exactly as the server wrote
                    // it.
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(
                        message = message,
                        kind = ErrorKind.QuotaExceeded
                    )
                }
                else -> {
                    // Prefer the server's own error text, fall back to a generic message
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    // The same fallback applies to every status not handled above, for example a
                    // 500 with {"error":"db down"} shows "db down".
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(
                        message = message
                    )
                }
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown before any mapping, so a cancelled refresh or polling job
            // stops instead of recording an error.
            if (t is CancellationException) throw t
            // Only failures that isNetworkError accepts become Network errors with the
            // server-unavailable text.
            if (isNetworkError(t)) {
                Resource.Error(
                    message = UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                // Any other throwable (parse failures, unexpected states) is printed to stderr
                // before it is reduced to the generic message.
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }

    /**
     * Returns the shared StateFlow, not a new request. The list changes only when refresh or
     * updateStatus writes it.
     */
    fun listSummaries(): Flow<Resource<List<SummaryDto>>> {
        return summaries
    }

    /**
     * The same object as listSummaries; there is no separate realtime source behind it.
     */
    fun getRealtimeSummaries(): Flow<Resource<List<SummaryDto>>> {
        return summaries
    }

    /** The cached list as a StateFlow, for callers that read its current value (LocalProcessingManager). */
    @JvmName("summariesState")
    fun getSummaries(): StateFlow<Resource<List<SummaryDto>>> = summaries

    /**
     * A cold flow. Each collection sends a fresh GET and emits Loading and then one result;
     * nothing is cached, and _summaries is not touched.
     */
    fun getSummary(id: String): Flow<Resource<SummaryDto>> = flow {
        emit(Resource.Loading)
        // The try is the argument of emit, so the Resource is fully built before emit runs. An
        // exception thrown by a downstream collector during emit therefore escapes instead of
        // being caught here.
        emit(
            try {
                // The id is placed in the path as given, without encoding here.
                val response = httpClient.get("$baseUrl/summary/$id")
                when {
                    response.status.isSuccess() ->
                        Resource.Success(response.body<SummaryDto>())
                    response.status == HttpStatusCode.Unauthorized ->
                        Resource.Error(
                            UiMessage.Resource(Res.string.error_auth_expired),
                            ErrorKind.Auth
                        )
                    // A 402 keeps the server's text when it can be read, like the list fetch, but
                    // is tagged QuotaExceeded.
                    response.status == HttpStatusCode.PaymentRequired -> {
                        val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                        val msg = errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(msg, ErrorKind.QuotaExceeded)
                    }
                    else -> {
                        val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                        val msg = errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic)
                        Resource.Error(msg)
                    }
                }
            } catch (e: Throwable) {
                // Rethrowing keeps flow cancellation working; wrapping it in an Error would break
                // it.
                if (e is CancellationException) throw e
                if (isNetworkError(e)) {
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_server_unavailable),
                        ErrorKind.Network
                    )
                } else {
                    // Printed only on the generic path; network failures are not logged.
                    e.printStackTrace()
                    Resource.Error(UiMessage.Resource(Res.string.error_generic))
                }
            }
        )
    }

    /**
     * Fetches the transcript segments for a given summary from the backend.
     * Returns a Flow that emits: Loading, then Success with segments or Error.
     */
    fun getTranscriptSegments(id: String): Flow<Resource<List<TranscriptSegmentDto>>> = flow {
        // Loading is emitted before the request, so a collector can show progress even if the GET
        // then fails at once.
        emit(Resource.Loading)
        // The result is built inside the try; emitting it happens outside so downstream errors are not caught here.
        val resource: Resource<List<TranscriptSegmentDto>> = try {
            // The transcript lives under the summary's id, with a /transcript suffix on the
            // summary path.
            val response: HttpResponse = httpClient.get("$baseUrl/summary/$id/transcript")
            if (response.status.isSuccess()) {
                // The segment list is parsed in one call. An empty JSON array gives Success with
                // an empty list, not an error.
                val segments = response.body<List<TranscriptSegmentDto>>()
                Resource.Success(segments)
            } else if (response.status == HttpStatusCode.Unauthorized) {
                Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
            } else if (response.status == HttpStatusCode.PaymentRequired) {
                // The response is named errorResponse here, but the fallback logic matches every
                // other branch: the server text if readable, else the generic string.
                val errorResponse = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorResponse?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message, ErrorKind.QuotaExceeded)
            } else {
                val errorResponse = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorResponse?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message)
            }
        } catch (e: Throwable) {
            // The check comes first, because isNetworkError or printStackTrace must not swallow a
            // cancellation.
            if (e is CancellationException) throw e
            if (isNetworkError(e)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        // Emitted outside the try, so collector exceptions propagate rather than turning into an
        // Error.
        emit(resource)
    }

    /**
     * Envía un DELETE a `$baseUrl/summary` y emite el resultado como [Resource]:
     * primero [Resource.Loading], después éxito o error según la respuesta.
     */
    fun clearHistory(): Flow<Resource<Unit>> = flow {
        // Emitted before the DELETE is sent, so a cancelled collector may have seen Loading
        // without any request being made.
        emit(Resource.Loading)
        val resource =
            try {
                // Deletes on the collection path itself, without an id.
                val res = httpClient.delete("$baseUrl/summary")
                when {
                    // Any 2xx counts as success and the body is ignored. _summaries is left as it
                    // was, so the list shows the old items until the next refresh.
                    res.status.isSuccess() -> Resource.Success(Unit)
                    res.status == HttpStatusCode.Unauthorized -> Resource.Error(
                        message = UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth,
                    )
                    res.status == HttpStatusCode.PaymentRequired -> {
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
                // Same exception mapping as the other flow methods: cancellation rethrown, network
                // mapped, all else generic.
                if (t is CancellationException) throw t
                if (isNetworkError(t)) {
                    Resource.Error(
                        message = UiMessage.Resource(Res.string.error_server_unavailable),
                        kind = ErrorKind.Network,
                    )
                } else {
                    t.printStackTrace()
                    Resource.Error(UiMessage.Resource(Res.string.error_generic))
                }
            }
        emit(resource)
    }

    /**
     * Deletes a summary by its ID.
     * Emits Resource.Loading first, then Resource.Success(Unit) or Resource.Error.
     */
    fun deleteSummary(id: String): Flow<Resource<Unit>> = flow {
        // Same two-step emission as clearHistory: Loading first, then exactly one outcome.
        emit(Resource.Loading)
        // Here emit wraps the whole try, like getSummary. The computed Resource is emitted only
        // after the try finishes.
        emit(try {
            val httpResponse = httpClient.delete("$baseUrl/summary/$id")
            when {
                // On success the deleted item stays in _summaries until a refresh fetches the list
                // again.
                httpResponse.status.isSuccess() -> Resource.Success(Unit)
                httpResponse.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), kind = ErrorKind.Auth)
                httpResponse.status == HttpStatusCode.PaymentRequired -> {
                    val detail = runCatching { httpResponse.body<InternalErrorResponse>() }.getOrNull()
                    // The server text or the generic string, tagged QuotaExceeded; this is the
                    // same fallback written inline.
                    Resource.Error(detail?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic), kind = ErrorKind.QuotaExceeded)
                }
                else -> {
                    val detail = runCatching { httpResponse.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(detail?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (e: Throwable) {
            // Rethrowing cancellation keeps a cancelled collector from getting an Error emission.
            if (e is CancellationException) throw e
            if (isNetworkError(e))
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), kind = ErrorKind.Network)
            else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        })
    }

    // Reads the summary configuration; falls back to 900 seconds when the interval is missing.
    suspend fun getPartialSummaryInterval(): Resource<Long> {
        // The config body is read as a map from String to Long. Any value that is not integral
        // makes body() throw, and the call then ends as a generic error.
        val res: Resource<Map<String, Long>> = try {
            val response = httpClient.get("$baseUrl/summary/config")
            if (response.status.isSuccess()) {
                // The whole map is kept at this point; the needed key is picked only after the
                // error mapping.
                val config = response.body<Map<String, Long>>()
                Resource.Success(config)
            } else {
                // The non-2xx cases are nested under else here, but the mapping is the same: 401
                // Auth, 402 QuotaExceeded, anything else generic.
                if (response.status == HttpStatusCode.Unauthorized) {
                    Resource.Error(
                        message = UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth
                    )
                } else if (response.status == HttpStatusCode.PaymentRequired) {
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
            // Like the other methods, cancellation leaves the call as an exception rather than a
            // Resource.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), kind = ErrorKind.Network)
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        // Example: {"partialSummaryIntervalSeconds":600} gives Success(600), while {} or a map
        // without that key gives Success(900). Errors are rebuilt with the same message and kind
        // because the two Resource types differ. res is never Loading; that branch exists only to
        // make the when exhaustive.
        return when (res) {
            is Resource.Success -> Resource.Success(res.data["partialSummaryIntervalSeconds"] ?: 900L)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }

    /**
     * A one-shot suspend call, not a flow. It POSTs a JSON PartialRequest and returns the parsed
     * PartialSummaryDto; startMs and endMs are passed on without checks.
     */
    suspend fun generatePartialSummary(
        sessionId: String,
        text: String,
        startMs: Long,
        endMs: Long,
        language: String?,
    ): Resource<PartialSummaryDto> {
        // Error bodies carry {"error": "..."}. Surface it verbatim.
        suspend fun errorMessage(response: HttpResponse): UiMessage {
            // Reads only the error field. A null field or an unreadable body both give null and so
            // the generic message.
            val body = runCatching { response.body<InternalErrorResponse>().error }.getOrNull()
            // The local function is suspend because body() suspends; it is shared by the 402
            // branch and the catch-all.
            return body?.let { UiMessage.Dynamic(it) }
                ?: UiMessage.Resource(Res.string.error_generic)
        }

        return try {
            val response = httpClient.post("$baseUrl/summary/partial") {
                contentType(ContentType.Application.Json)
                // The arguments go to PartialRequest in positional order, so their order must
                // match that class's constructor.
                setBody(PartialRequest(sessionId, text, startMs, endMs, language))
            }
            when {
                // If the success body does not parse into PartialSummaryDto, the call falls into
                // the catch and ends as a generic error.
                response.status.isSuccess() -> Resource.Success(response.body<PartialSummaryDto>())
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        kind = ErrorKind.Auth,
                    )

                // Quota exhausted (HTTP 402).
                response.status == HttpStatusCode.PaymentRequired ->
                    Resource.Error(errorMessage(response), kind = ErrorKind.QuotaExceeded)

                else -> Resource.Error(errorMessage(response))
            }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown before mapping, as in the flow methods.
            if (throwable is CancellationException) throw throwable
            if (isNetworkError(throwable)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network,
                )
            } else {
                // Printed and then reduced to the generic string; the throwable itself is not
                // returned to the caller.
                throwable.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }

    // Streams the keyword matches for a summary: loading first, then success or an error state.
    fun getMatches(summaryId: String): Flow<Resource<List<KeywordMatchDto>>> = flow {
        // Cold flow, emitting Loading and then one result, for the keyword-match list of a
        // summary.
        emit(Resource.Loading)
        emit(try {
            // The matches are read from the summary's path with a /matches suffix.
            val response = httpClient.get("$baseUrl/summary/$summaryId/matches")
            when {
                // Each element is parsed into KeywordMatchDto, declared at the end of this class.
                response.status.isSuccess() -> Resource.Success(response.body<List<KeywordMatchDto>>())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    ErrorKind.Auth,
                )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // Chaining ?.error after getOrNull gives a single nullable String that covers
                    // both a failed parse and a missing field.
                    val error = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(
                        error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                        ErrorKind.QuotaExceeded,
                    )
                }
                else -> {
                    val error = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (t: Throwable) {
            // The same exception mapping as getMatches' sibling methods.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    ErrorKind.Network,
                )
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        })
    }

    /**
     * Emits a loading state and then the outcome of the timeline request for the given summary.
     */
    fun getTimeline(summaryId: String): Flow<Resource<List<PartialSummaryDto>>> = flow {
        // Emits Loading and then the timeline. Its entries share the PartialSummaryDto type
        // returned by generatePartialSummary.
        emit(Resource.Loading)

        val result: Resource<List<PartialSummaryDto>> = try {
            // The timeline is read from the summary's path with a /timeline suffix.
            val response = httpClient.get("$baseUrl/summary/$summaryId/timeline")
            when {
                // body() has no type argument here; it takes List<PartialSummaryDto> from the
                // declared type of result.
                response.status.isSuccess() -> Resource.Success(response.body())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    message = UiMessage.Resource(Res.string.error_auth_expired),
                    kind = ErrorKind.Auth
                )
                response.status == HttpStatusCode.PaymentRequired -> {
                    val msg = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(
                        message = msg?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic),
                        kind = ErrorKind.QuotaExceeded
                    )
                }
                else -> {
                    val msg = runCatching { response.body<InternalErrorResponse>() }.getOrNull()?.error
                    Resource.Error(msg?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (e: Throwable) {
            // As elsewhere, the check runs before isNetworkError so that cancellation is never
            // classified.
            if (e is CancellationException) throw e
            if (isNetworkError(e)) {
                Resource.Error(
                    message = UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }

        // Emitted after the try, so an exception in a downstream collector is not turned into an
        // Error.
        emit(result)
    }

    /**
     * Manually update speaker names for a summary
     */
    fun updateSpeakerNames(summaryId: String, speakerNamesJson: String): Flow<Resource<Unit>> = flow {
        // The outcome is computed first and emitted once, outside the error handling
        val resource: Resource<Unit> = try {
            // PUT rather than POST: the speaker names replace the stored ones for this summary.
            val response = httpClient.put("$baseUrl/summary/$summaryId/speakers") {
                contentType(ContentType.Application.Json)
                // speakerNamesJson goes in as a plain string field, so the server receives
                // {"speakerNames":"<the JSON text>"}, not a nested object.
                setBody(UpdateSpeakersRequest(speakerNamesJson))
            }

            when {
                // Unlike the other flow methods here, this flow emits no Loading first; collectors
                // see only the final Resource.
                response.status.isSuccess() -> {
                    Resource.Success(Unit)
                }
                response.status == HttpStatusCode.Unauthorized -> {
                    Resource.Error(message = UiMessage.Resource(Res.string.error_auth_expired), kind = ErrorKind.Auth)
                }
                response.status == HttpStatusCode.PaymentRequired -> {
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
            // Cancellation propagates out of the flow instead of being emitted.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) {
                Resource.Error(
                    message = UiMessage.Resource(Res.string.error_server_unavailable),
                    kind = ErrorKind.Network
                )
            } else {
                t.printStackTrace()
                Resource.Error(message = UiMessage.Resource(Res.string.error_generic))
            }
        }
        // The single emission of this flow.
        emit(resource)
    }

    /** Uploads a locally produced transcript to the backend's
     *  `POST /summary/{sessionId}/transcript/local`, optionally asking
     *  for a summary. */
    @Suppress("LongParameterList")
    suspend fun saveLocalTranscript(
        sessionId: String,
        segments: List<LocalSegment>,
        summaryLanguage: String? = null,
        wantSummary: Boolean = false,
        detectedLanguage: String? = null,
        modelId: String? = null,
        appendOnly: Boolean = false,
    ): Resource<Unit> {
        // appendOnly is sent as true or null, never false, so a non-append upload carries no explicit
        // false.
        val request = LocalTranscriptRequest(
            segments,
            summaryLanguage,
            wantSummary,
            detectedLanguage,
            modelId,
            if (appendOnly) true else null,
        )
        // A suspend call returning one Resource. The body is built above, so it is not rebuilt if
        // the request is retried by the caller.
        return try {
            // The session id is part of the path. The body carries segments plus options, and
            // summaryLanguage fills the body's language field.
            val response = httpClient.post("$baseUrl/summary/$sessionId/transcript/local") {
                contentType(ContentType.Application.Json)
                setBody(request)
                // The limits apply only to this call, overriding any client-wide timeout.
                timeout { saveLocalTranscriptTimeouts() }
            }
            when {
                response.status.isSuccess() -> {
                    // The success body is parsed as a map from String to Int and then discarded. A
                    // 2xx whose body does not fit that shape throws and ends as a generic error.
                    response.body<Map<String, Int>>()
                    Resource.Success(Unit)
                }
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        ErrorKind.Auth,
                    )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // A 402 keeps the server text when it can be read, as in the other methods,
                    // and is tagged QuotaExceeded.
                    val body = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    // UiMessage::Dynamic is used as a function reference; it behaves the same as
                    // the lambdas elsewhere.
                    Resource.Error(
                        body?.error?.let(UiMessage::Dynamic)
                            ?: UiMessage.Resource(Res.string.error_generic),
                        ErrorKind.QuotaExceeded,
                    )
                }
                else -> {
                    val body = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(
                        body?.error?.let(UiMessage::Dynamic)
                            ?: UiMessage.Resource(Res.string.error_generic),
                    )
                }
            }
        } catch (t: Throwable) {
            // Cancellation escapes before isNetworkError is consulted.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) Resource.Error(
                UiMessage.Resource(Res.string.error_server_unavailable),
                ErrorKind.Network,
            )
            else {
                // A non-network failure is printed, and the caller gets only the generic message.
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
    }

    /**
     * Makes sure the backend has the row of a locally recorded session before its audio is
     * processed (`POST /summary/{summaryId}/prepare`), then reloads the list so the row and its
     * summary id are known here.
     */
    @Suppress("LongParameterList")
    suspend fun prepareLocalSession(
        summaryId: String,
        sessionId: String,
        extraAudioFiles: List<File>,
        wantSummary: Boolean,
        wantChunks: Boolean,
        triggerSummaryAfter: Boolean,
        durationMsHint: Long?,
    ): Resource<Unit> {
        // Only the file names are sent, not paths or contents; for example a File at dir/mic2.ogg
        // is sent as "mic2.ogg".
        val request = PrepareLocalSessionRequest(
            sessionId,
            extraAudioFiles.map { it.name },
            wantSummary,
            wantChunks,
            triggerSummaryAfter,
            durationMsHint,
        )
        // The result is held in a variable because refresh must run after the mapping and before
        // returning.
        val result = try {
            // The path uses summaryId, while sessionId travels in the body.
            val response = httpClient.post("$baseUrl/summary/$summaryId/prepare") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            when {
                // Any 2xx counts as success and the response body is not read.
                response.status.isSuccess() -> Resource.Success(Unit)
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                response.status == HttpStatusCode.PaymentRequired -> {
                    val b = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(b?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic), ErrorKind.QuotaExceeded)
                }
                else -> {
                    // Any status other than 2xx, 401 or 402 gives the server's text or the generic
                    // message, with the default kind.
                    val b = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(b?.error?.let { UiMessage.Dynamic(it) } ?: UiMessage.Resource(Res.string.error_generic))
                }
            }
        } catch (e: Throwable) {
            // Rethrown before the list refresh below, so a cancelled call does not reload the list
            // either.
            if (e is CancellationException) throw e
            if (isNetworkError(e)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        // The list reload runs only on success, and the caller waits for it. A reload that fails
        // keeps the cached list and does not change the Success returned here.
        if (result is Resource.Success) refresh()
        return result
    }

    // Starts summary generation for a session; the response body is dropped and only the outcome is kept.
    suspend fun startSummaryGeneration(sessionId: String): Resource<Unit> {
        // Typed as a Resource of a map because the success body is parsed before it is thrown
        // away.
        val res: Resource<Map<String, String>> = try {

            // Sends a JSON content type with no body.
            val response = httpClient.post("$baseUrl/summary/$sessionId/generate") {
                contentType(ContentType.Application.Json)
            }

            when {
                // The success body must parse as a map from String to String; one that does not
                // becomes a generic error through the catch.
                response.status.isSuccess() -> Resource.Success(response.body<Map<String, String>>())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    ErrorKind.Auth
                )

                response.status == HttpStatusCode.PaymentRequired -> {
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
            // Same exception handling as the other suspend calls.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    ErrorKind.Network
                )
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }

        // Collapses the map result to Unit while keeping the error message and kind; the Loading
        // branch only satisfies exhaustiveness.
        return when (res) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }

    /**
     * Marks a session as having no speech by POSTing to the
     * `/summary/{id}/no-speech` endpoint and maps the outcome to a Resource.
     */
    suspend fun markAsNoSpeech(sessionId: String): Resource<Unit> = runCatching {
        // The whole request and its mapping run inside runCatching. Any throwable, including a
        // failed parse of the success body, lands in getOrElse below.
        val response: HttpResponse = httpClient.post("$baseUrl/summary/$sessionId/no-speech") {
            contentType(ContentType.Application.Json)
        }

        when {
            response.status.isSuccess() -> {
                // The success body is parsed as a map from String to String and then ignored; only
                // whether it parses matters.
                response.body<Map<String, String>>()
                Resource.Success(Unit)
            }
            response.status == HttpStatusCode.Unauthorized ->
                Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    kind = ErrorKind.Auth,
                )
            response.status == HttpStatusCode.PaymentRequired -> {
                // Use the backend's error text when the body can be read, else a generic message
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message, kind = ErrorKind.QuotaExceeded)
            }
            else -> {
                // A status other than 2xx, 401 or 402 gets the server text or the generic message.
                val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                    ?: UiMessage.Resource(Res.string.error_generic)
                Resource.Error(message)
            }
        }
    }.getOrElse { t ->
        when {
            // A network failure gives a Network error with the server-unavailable text; any other
            // throwable is printed and reported as generic.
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

    /**
     * Same shape as startSummaryGeneration, but against the generate-summary path on a summary id.
     * The success map is collapsed to Unit by the trailing let.
     */
    suspend fun requestSummaryGeneration(summaryId: String): Resource<Unit> {
        // A local helper used by both the 402 branch and the catch-all, so both fall back to the
        // generic string the same way.
        suspend fun messageOf(errorBody: InternalErrorResponse?): UiMessage =
            errorBody?.error?.let { UiMessage.Dynamic(it) }
                ?: UiMessage.Resource(Res.string.error_generic)

        return try {
            // Sends a JSON content type with no body.
            val response: HttpResponse = httpClient.post("$baseUrl/summary/$summaryId/generate-summary") {
                contentType(ContentType.Application.Json)
            }
            when {
                // Success carries the parsed map here; the let after the try narrows it to a
                // Resource of Unit.
                response.status.isSuccess() -> Resource.Success(response.body<Map<String, String>>())
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                response.status == HttpStatusCode.PaymentRequired -> {
                    // The runCatching result is kept whole and unwrapped with getOrNull inside the
                    // helper call.
                    val parsed = runCatching { response.body<InternalErrorResponse>() }
                    Resource.Error(messageOf(parsed.getOrNull()), ErrorKind.QuotaExceeded)
                }
                else -> Resource.Error(messageOf(runCatching { response.body<InternalErrorResponse>() }.getOrNull()))
            }
        } catch (t: Throwable) {
            // Rethrown before the when, so cancellation never reaches the mapping.
            if (t is CancellationException) throw t
            when {
                isNetworkError(t) -> Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
                else -> { t.printStackTrace(); Resource.Error(UiMessage.Resource(Res.string.error_generic)) }
            }
        }.let { when (it) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(it.message, it.kind)
            is Resource.Loading -> Resource.Loading
        } }
    }

    // Posts a reprocess request for a summary and turns the outcome into a Resource.
    suspend fun reprocessSummary(summaryId: String): Resource<Unit> {
        // A Resource of a map, because the success body is parsed and then dropped in the final
        // when.
        val res: Resource<Map<String, String>> = try {
            // Sends a JSON content type with no body to the summary's reprocess path.
            val response = httpClient.post("$baseUrl/summary/$summaryId/reprocess") {
                contentType(ContentType.Application.Json)
            }
            when {
                // A 2xx must carry a map from String to String, or the call ends as a generic
                // error.
                response.status.isSuccess() -> Resource.Success(response.body<Map<String, String>>())
                response.status == HttpStatusCode.Unauthorized -> Resource.Error(
                    UiMessage.Resource(Res.string.error_auth_expired),
                    ErrorKind.Auth,
                )
                response.status == HttpStatusCode.PaymentRequired -> {
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message, ErrorKind.QuotaExceeded)
                }
                else -> {
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(message)
                }
            }
        } catch (t: Throwable) {
            // Cancellation propagates; all other throwables are mapped.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        // The same collapse to Unit as startSummaryGeneration, keeping the message and kind.
        return when (res) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }

    /**
     * PATCH with {"status": status}. The status is any string and is not checked against a fixed
     * set here.
     */
    suspend fun updateStatus(id: String, status: String): Resource<Unit> {
        val result = try {
            val response = httpClient.patch("$baseUrl/summary/$id/status") {
                contentType(ContentType.Application.Json)
                setBody(UpdateStatusRequest(status))
            }

            when {
                // Any 2xx counts as success and the body is ignored.
                response.status.isSuccess() -> Resource.Success(Unit)
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                response.status == HttpStatusCode.PaymentRequired -> {
                    // The server text or the generic string, tagged QuotaExceeded.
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
            // Rethrowing here also skips the local list update below.
            if (e is CancellationException) throw e
            if (isNetworkError(e)) {
                Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
            } else {
                e.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }
        
        // Local state update
        if (result is Resource.Success) {
            // The local list changes only after the server confirms, and no refetch is made. Only
            // the entry with the matching id is replaced, through copy; other entries keep their
            // instances.
            val currentResource = _summaries.value
            // When the list is not loaded (Loading or Error), nothing changes here; the new status
            // shows after the next refresh.
            if (currentResource is Resource.Success) {
                // Example: list [A(id="1", status="RECORDING"), B(id="2")] and updateStatus("1",
                // "DONE") gives [A(status="DONE"), B]. An id not in the list still publishes a new
                // Success with equal contents.
                val updatedList = currentResource.data.map { summary ->
                    if (summary.id == id) summary.copy(status = status) else summary
                }
                // The map builds a new list, and a new Success is assigned so that the StateFlow
                // emits.
                _summaries.value = Resource.Success(updatedList)
            }
        }
        
        // The server outcome is returned unchanged, whether or not the local list was loaded.
        return result
    }

    // Requests the summaries for each of these statuses and merges the successful
    // results; a status whose request fails is skipped.
    suspend fun listIncompleteLocalSessions(): Resource<List<SummaryDto>> {
        // The five statuses are queried one after another. Each GET finishes before the next
        // starts, so the total time is the sum of all five.
        val stuckStatuses = listOf(
            "TRANSCRIBING_LOCAL",
            "DIARIZING_LOCAL",
            "UPLOADING_TRANSCRIPT",
            "RECORDING",
            "PROCESSING"
        )
        val allStuck = mutableListOf<SummaryDto>()
        // The list order follows this status order: all TRANSCRIBING_LOCAL entries come first,
        // then DIARIZING_LOCAL, and so on.
        for (status in stuckStatuses) {
            val res: Resource<List<SummaryDto>> = try {
                val response = httpClient.get("$baseUrl/summary") {
                    // Adds ?status=<value> to the collection path, for example ?status=RECORDING.
                    parameter("status", status)
                }
                when {
                    response.status.isSuccess() -> Resource.Success(response.body<List<SummaryDto>>())
                    response.status == HttpStatusCode.Unauthorized ->
                        Resource.Error(UiMessage.Resource(Res.string.error_auth_expired), ErrorKind.Auth)
                    response.status == HttpStatusCode.PaymentRequired -> {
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
                // Cancellation still escapes the loop, so a cancelled call returns nothing at all.
                if (e is CancellationException) throw e
                if (isNetworkError(e)) {
                    Resource.Error(UiMessage.Resource(Res.string.error_server_unavailable), ErrorKind.Network)
                } else {
                    e.printStackTrace()
                    Resource.Error(UiMessage.Resource(Res.string.error_generic))
                }
            }
            // Errors, including 401 and network failures, are dropped. A summary returned under
            // two statuses would be added twice, because nothing deduplicates.
            if (res is Resource.Success) {
                allStuck.addAll(res.data)
            }
        }
        // Always Success, with an empty list when every request fails or finds nothing.
        return Resource.Success(allStuck)
    }

    /**
     * Sube el audio del sistema capturado durante la sesión.
     *
     * Si [micTranscriptJson] no es null, lo enviamos como `micTranscript`
     * en un multipart junto al OGG. Si es null, enviamos el OGG crudo en el body.
     */
    suspend fun uploadSystemAudio(
        sessionId: String,
        file: File,
        language: String?,
        micTranscriptJson: String?,
    ): Resource<Unit> {
        // A Resource of a String, because the success body is read as text and then dropped at the
        // end.
        val res: Resource<String> = try {
            val response = httpClient.post("$baseUrl/capture/$sessionId/audio/system") {
                // The header is sent only when a language is given; with null, no header is sent
                // at all.
                if (language != null) {
                    header("X-Summary-Language", language)
                }
                // In multipart mode no content type is set by hand; MultiPartFormDataContent
                // supplies multipart/form-data with its boundary.
                if (micTranscriptJson != null) {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                // ChannelProvider declares file.length() as the part size and
                                // opens a read channel on the file when the body is written.
                                append(
                                    key = "audio",
                                    value = ChannelProvider(size = file.length()) { file.readChannel() },
                                    headers = Headers.build {
                                        append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
                                        // The part always carries the filename system.ogg,
                                        // whatever the local file is called.
                                        append(HttpHeaders.ContentDisposition, "filename=\"system.ogg\"")
                                    },
                                )
                                // micTranscriptJson is sent as-is in a text part typed
                                // application/json; it is not parsed or checked here.
                                append(
                                    key = "micTranscript",
                                    value = micTranscriptJson,
                                    headers = Headers.build {
                                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                                    },
                                )
                            },
                        ),
                    )
                } else {
                    // In raw mode the request body is the bare file stream, typed
                    // application/octet-stream.
                    contentType(ContentType.Application.OctetStream)
                    setBody(file.readChannel())
                }
                // The limits come from the companion: 600 000 ms (10 minutes) for the whole
                // request and 60 000 ms (60 s) of socket inactivity.
                timeout { uploadSystemAudioTimeouts() }
            }

            when {
                response.status.isSuccess() -> {
                    // The success body is read as text, which works for any 2xx body; it is
                    // discarded later.
                    val body = response.body<String>()
                    Resource.Success(body)
                }
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        ErrorKind.Auth,
                    )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // A 402 keeps the server text if it is readable, as everywhere else.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(
                        message = message,
                        kind = ErrorKind.QuotaExceeded,
                    )
                }
                else -> {
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(
                        errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic),
                    )
                }
            }
        } catch (t: Throwable) {
            // Cancellation propagates even during a long upload.
            if (t is CancellationException) throw t
            if (isNetworkError(t)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    ErrorKind.Network,
                )
            } else {
                // A non-network failure, such as a missing file, is printed and reported as
                // generic. isNetworkError decides which failures count as network ones.
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }

        // El cuerpo de la respuesta se descarta; solo interesa el resultado.
        return when (res) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }

    /**
     * One element of the list from getMatches. context may be null in the JSON, and every other
     * field is required.
     */
    @Serializable
    data class KeywordMatchDto(
        val id: String,
        val keyword: String,
        val timestamp: Long,
        val context: String?,
    )

    /**
     * The PUT body for updateSpeakerNames; its single field becomes the speakerNames key.
     */
    @Serializable
    private data class UpdateSpeakersRequest(val speakerNames: String)

    /**
     * One entry of the segments list in LocalTranscriptRequest; the property names are the JSON
     * keys.
     */
    @Serializable
    data class LocalSegment(
        val speakerId: Int,
        val text: String,
        val startTimeMs: Long,
        val endTimeMs: Long,
    )

    /** Serializable body that groups transcript segments with their language, summary, model and append options. */
    @Serializable
    data class LocalTranscriptRequest(
        val segments: List<LocalSegment>,
        val language: String? = null,
        val wantSummary: Boolean? = true,
        val detectedLanguage: String? = null,
        val modelId: String? = null,
        val append: Boolean? = null,
    )

    /**
     * Private, so these timeout helpers are used only by the two upload calls in this class.
     */
    private companion object {
        /**
         * 600 000 ms is 10 minutes for the whole system-audio upload.
         */
        private const val UPLOAD_SYSTEM_AUDIO_REQUEST_TIMEOUT_MS = 600_000L
        /**
         * 60 000 ms is 60 s without socket activity before the upload fails.
         */
        private const val UPLOAD_SYSTEM_AUDIO_SOCKET_TIMEOUT_MS = 60_000L

        /**
         * An extension on HttpTimeoutConfig, applied inside the request's timeout block;
         * connectTimeoutMillis is not set here.
         */
        private fun HttpTimeoutConfig.uploadSystemAudioTimeouts() {
            requestTimeoutMillis = UPLOAD_SYSTEM_AUDIO_REQUEST_TIMEOUT_MS
            socketTimeoutMillis = UPLOAD_SYSTEM_AUDIO_SOCKET_TIMEOUT_MS
        }

        /**
         * Used only by saveLocalTranscript; connectTimeoutMillis is not set here.
         */
        private fun HttpTimeoutConfig.saveLocalTranscriptTimeouts() {
            // Local transcript update: no request or socket time limit.
            requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
            socketTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
        }
    }

    /**
     * The PATCH body for updateStatus, which serializes to {"status": "<value>"}.
     */
    @Serializable
    private data class UpdateStatusRequest(val status: String)

    /**
     * The POST body for prepareLocalSession. It carries the session id alongside the summary id in
     * the path, and extraAudioFiles holds bare file names.
     */
    @Serializable
    private data class PrepareLocalSessionRequest(
        val sessionId: String,
        val extraAudioFiles: List<String>,
        val wantSummary: Boolean,
        val wantChunks: Boolean,
        val triggerSummaryAfter: Boolean,
        val durationMsHint: Long?,
    )
}
