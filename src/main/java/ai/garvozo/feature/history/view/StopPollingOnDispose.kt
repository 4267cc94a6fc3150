/*
 * Cleanup for a disposable effect that stops the history view model's polling.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.feature.history.viewmodel.HistoryIntent
import ai.garvozo.feature.history.viewmodel.HistoryViewModel
import androidx.compose.runtime.DisposableEffectResult

internal class StopPollingOnDispose(
  private val vm: HistoryViewModel,
) : DisposableEffectResult {
  /**
   * Called when the effect leaves composition or its keys change.
   */
  override fun dispose() {
    vm.dispatch(HistoryIntent.StopPolling)
  }
}
