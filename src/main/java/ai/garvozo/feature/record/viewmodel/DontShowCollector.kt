/*
 * Copies each emitted boolean into the state's realtimeDontShow flag, so the latest emission
 * always wins.
 */
package ai.garvozo.feature.record.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class DontShowCollector(private val viewModel: RecordViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.value = viewModel._state.value.copy(realtimeDontShow = value)
    }
}
