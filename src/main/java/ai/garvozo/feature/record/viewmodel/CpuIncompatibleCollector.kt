/*
 * Shows a CPU-incompatibility snackbar by writing it into the view model's shared state when the
 * flow emits true.
 */
package ai.garvozo.feature.record.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.snackbar_cpu_incompatible

internal class CpuIncompatibleCollector(private val viewModel: RecordViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // An existing snackbar is never overwritten, and false emissions change nothing.
        if (value && viewModel._state.value.snackbarMessage == null) {
            viewModel._state.value = viewModel._state.value.copy(
                snackbarMessage = SnackbarMessage.Res(Res.string.snackbar_cpu_incompatible)
            )
        }
    }
}
