package ai.garvozo.feature.auth.viewmodel

/**
 * Sealed, so collectors can match every event exhaustively without an else branch.
 */
sealed class LoginEvent {
    /** The user logged in successfully. */
    data object LoggedIn : LoginEvent()
}
