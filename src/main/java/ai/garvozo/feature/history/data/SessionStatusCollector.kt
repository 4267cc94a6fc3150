package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.Resource

import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects session state. On `NotAuthenticated` we drop the polling job and
 * reset the summaries flow back to `Loading`; otherwise we ignore.
 */
internal class SessionStatusCollector(
    private val repository: HistoryRepository,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // Every other status leaves polling and summaries unchanged.
        if (value is SessionStatus.NotAuthenticated) {
            // The safe call makes repeated NotAuthenticated events harmless when no job is
            // running.
            repository.pollingJob?.cancel()
            repository.pollingJob = null
            repository._summaries.value = Resource.Loading
        }
    }
}
