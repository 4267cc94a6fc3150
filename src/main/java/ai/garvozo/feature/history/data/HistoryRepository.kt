package ai.garvozo.feature.history.data

import ai.garvozo.auth.supabase
import ai.garvozo.feature.data.Resource
import ai.garvozo.net.ApiEndpoints
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionSource
import io.github.jan.supabase.auth.status.SessionStatus
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each instance starts its own session collector.
 */
class HistoryRepository(
    private val httpClient: HttpClient,
) {

    // SupervisorJob + IO: a failing child does not cancel sibling coroutines.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts as Loading and returns to Loading on sign-out, so observers cannot tell "not yet
     * loaded" from "signed out".
     */
    private val _summaries = MutableStateFlow<Resource<List<SummaryDto>>>(Resource.Loading)
    val summaries: StateFlow<Resource<List<SummaryDto>>> = _summaries.asStateFlow()

    private val baseUrl = ApiEndpoints.http

    // ── Private state ─────────────────────────────────────────────────────────

    private var pollingJob: Job? = null

    // ── Init ──────────────────────────────────────────────────────────────────

    init {
        // Watches the auth session for as long as the repository lives.
        repoScope.launch {
            // Only a fresh sign-in triggers refresh(); Authenticated from other sources, such as a
            // restored or refreshed session, leaves summaries unchanged. Sign-out resets to
            // Loading so the previous user's list is not shown.
            supabase.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated ->
                        if (status.source is SessionSource.SignIn) refresh()
                    is SessionStatus.NotAuthenticated ->
                        _summaries.value = Resource.Loading
                    else -> Unit
                }
            }
        }
    }

}
