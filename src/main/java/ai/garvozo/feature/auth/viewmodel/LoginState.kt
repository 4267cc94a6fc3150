package ai.garvozo.feature.auth.viewmodel

import org.jetbrains.compose.resources.StringResource

/** Immutable UI state for the login screen. */
data class LoginState(
    val email: String = "",
    val isLoading: Boolean = false,
    val oauthWaiting: Boolean = false,
    val errorRes: StringResource? = null,
    val otp: OtpState = OtpState()
)
