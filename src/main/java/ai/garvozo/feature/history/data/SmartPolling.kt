package ai.garvozo.feature.history.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polling loop. Sleeps `intervalMs` between iterations and refreshes the
 * repository each tick. Stops itself when `shouldContinue()` starts returning `false`.
 */
internal suspend fun CoroutineScope.smartPolling(
    repository: HistoryRepository,
    intervalMs: Long,
    shouldContinue: () -> Boolean,
) {
    while (isActive) {
        // The delay comes first, so the first refresh happens one interval after start.
        delay(intervalMs)
        repository.refresh()
        // Checked after refreshing, so the last tick still refreshes before the job reference is
        // cleared.
        if (!shouldContinue()) {
            repository.pollingJob = null
            return
        }
    }
}
