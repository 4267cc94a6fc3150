/*
 * Launches sign-out on the given scope so callers can trigger it without suspending.
 */
package ai.garvozo.feature.profile.view

import ai.garvozo.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignOutAction(
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
) {
    fun run() {
        scope.launch { authRepository.signOut() }
    }
}
