package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class HistoryRepository {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so polling can be started
     * again later.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---------------------------------------------------------------------------
    // Summaries List State (Reactive, in-memory only)
    // ---------------------------------------------------------------------------
    private val _summaries = MutableStateFlow<Resource<List<SummaryDto>>>(Resource.Loading())
    private var pollingJob: Job? = null

    /**
     * Starts self-scheduling smart polling loop.
     * Calls refresh() ONLY if shouldContinue() returns true.
     */
    fun startSmartPolling(
        shouldContinue: () -> Boolean,
        intervalMs: Long = 12_000
    ) {
        // Cancels any earlier loop so only one polling loop runs. Calling this again restarts the
        // interval.
        pollingJob?.cancel()
        pollingJob = repoScope.launch {
            while (true) {
                // Waits before the first check, so starting never refreshes at once; with the
                // 12_000 default, the first refresh comes 12 s later.
                delay(intervalMs)
                // A false result skips only this tick's refresh. The loop keeps running until
                // stopPolling().
                if (shouldContinue()) {
                    refresh()
                }
            }
        }
    }

    fun isPolling(): Boolean = pollingJob?.isActive == true

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Refreshes the summaries list.
     */
    suspend fun refresh() {
        println("HistoryRepo: Refreshing summaries...")
        val result = fetchSummaries()
        when (result) {
            is Resource.Success -> {
                _summaries.value = result
            }
            is Resource.Error -> {
                // On error, keep existing in-memory list if available.
                val currentState = _summaries.value
                // A failed refresh never replaces a loaded list. The error is stored only when no
                // list has loaded yet.
                if (currentState is Resource.Success) {
                    println("HistoryRepo: Refresh failed, keeping cached list. error=${result.message}")
                } else {
                    _summaries.value = result
                }
            }
            is Resource.Loading -> {
                // Keep current state as is.
            }
        }
    }
}
