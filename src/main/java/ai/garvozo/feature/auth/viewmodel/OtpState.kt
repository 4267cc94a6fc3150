package ai.garvozo.feature.auth.viewmodel

import org.jetbrains.compose.resources.StringResource

/**
 * State container for OTP authentication flow.
 * Tracks sending, verifying, and resend countdown state.
 */
data class OtpState(
    val isWaiting: Boolean = false,
    val email: String = "",
    val code: String = "",
    val isSending: Boolean = false,
    val isVerifying: Boolean = false,
    val resendCountdown: Int = 0,
    val errorRes: StringResource? = null,
)
