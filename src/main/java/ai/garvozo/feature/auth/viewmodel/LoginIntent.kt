/*
 * Models login-screen actions as a sealed LoginIntent hierarchy; only SetEmail and SetOtpCode
 * carry a String value, and the other seven subtypes are data objects.
 */
package ai.garvozo.feature.auth.viewmodel

/** Represents user actions on the login screen. */
sealed class LoginIntent {
    data class SetEmail(val value: String) : LoginIntent()
    data object SignInWithGoogle : LoginIntent()
    data object SignInWithApple : LoginIntent()
    data object SignInWithMicrosoft : LoginIntent()
    data object SendOtp : LoginIntent()
    data class SetOtpCode(val value: String) : LoginIntent()
    data object VerifyOtp : LoginIntent()
    data object ResendOtp : LoginIntent()
    data object CancelOtp : LoginIntent()
}
