/*
 * Stores each emitted language string in the view model state as-is, without validation or
 * trimming.
 */
package ai.garvozo.feature.record.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageCollector(private val viewModel: RecordViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.value = viewModel._state.value.copy(language = value)
    }
}
