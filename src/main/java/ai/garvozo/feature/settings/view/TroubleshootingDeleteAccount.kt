package ai.garvozo.feature.settings.view

import ai.garvozo.auth.AuthRepository
import ai.garvozo.feature.settings.TroubleshootingActions

import kotlin.system.exitProcess

internal suspend fun troubleshootingDeleteAccount(authRepository: AuthRepository) {
    // A failed sign-out is ignored; the cache is cleared and the process exits regardless.
    runCatching { authRepository.signOut() }
    TroubleshootingActions.deleteAccountCache()
    // exitProcess never returns, so the caller's code after this call never runs.
    exitProcess(status = 0)
}
