package ai.garvozo.feature.record.viewmodel

import ai.garvozo.feature.data.Resource
import kotlinx.coroutines.flow.FlowCollector

// Drains the flow; emitted values are discarded.
object StopAllCollector : FlowCollector<Resource<Unit>> {
    /**
     * Error resources are ignored as well as successes.
     */
    override suspend fun emit(value: Resource<Unit>) {
    }
}
