package ai.garvozo.feature.profile.view

import ai.garvozo.auth.AuthRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector que sólo refresca el AccountInfo cuando el valor emitido es `true`.
 */
internal class FocusRefreshCollector(
    private val authRepository: AuthRepository,
) : FlowCollector<Boolean> {
    /**
     * Every true emission triggers a refresh, including repeated ones; false emissions do nothing.
     */
    override suspend fun emit(value: Boolean) {
        if (value) authRepository.refreshAccountInfo()
    }
}
