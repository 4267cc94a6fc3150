/*
 * Each Authenticated emission, repeats included, dispatches another RefreshUsage intent to the
 * view model, and all other session statuses do nothing.
 */
package ai.garvozo.feature.record.viewmodel

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStatusCollector(private val viewModel: RecordViewModel) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // Refresh usage data whenever the session becomes authenticated.
        if (value is SessionStatus.Authenticated) {
            viewModel.dispatch(RecordIntent.RefreshUsage)
        }
    }
}
