/*
 * Keeps the state's outputLanguage equal to the latest emitted string, carrying all other fields
 * over unchanged.
 */
package ai.garvozo.feature.record.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class OutputLanguageCollector(private val viewModel: RecordViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.value = viewModel._state.value.copy(outputLanguage = value)
    }
}
