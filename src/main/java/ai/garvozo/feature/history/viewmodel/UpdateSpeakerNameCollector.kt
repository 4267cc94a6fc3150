package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Discards every emitted Resource, failures included, so nothing is recorded from them.
 */
internal object UpdateSpeakerNameCollector : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) = Unit
}
