package ai.garvozo.feature.auth.view

import ai.garvozo.feature.auth.viewmodel.LoginEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [LoginEvent]s and invokes the success callback once the user has logged in.
 */
internal class LoginSuccessCollector(private val onLoginSuccess: () -> Unit) : FlowCollector<LoginEvent> {
    override suspend fun emit(event: LoginEvent) {
        // Exhaustive over sealed LoginEvent, so adding an event type fails compilation until it is
        // handled here.
        when (event) {
            LoginEvent.LoggedIn -> onLoginSuccess()
        }
    }
}
