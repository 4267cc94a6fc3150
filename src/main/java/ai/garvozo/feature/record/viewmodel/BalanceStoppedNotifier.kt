/*
 * Hands the view model's balance notification path the string resource for a recording stopped
 * because of balance.
 */
package ai.garvozo.feature.record.viewmodel

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.recording_stopped_due_to_balance

class BalanceStoppedNotifier(
    private val viewModel: RecordViewModel
) {
    suspend fun send() {
        viewModel.sendBalanceSystemNotification(Res.string.recording_stopped_due_to_balance)
    }
}
