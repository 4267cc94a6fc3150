package ai.garvozo.feature.auth.viewmodel

import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.oauthPhase
import ai.garvozo.config.AppConfig
import ai.garvozo.net.detectAutoConfigUrl
import ai.garvozo.net.detectSystemProxy
import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.analyticsCapture
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.auth_error_generic
import garvozo.composeapp.generated.resources.auth_error_invalid_email
import garvozo.composeapp.generated.resources.auth_error_network
import garvozo.composeapp.generated.resources.auth_error_otp_invalid
import garvozo.composeapp.generated.resources.auth_error_otp_too_short
import garvozo.composeapp.generated.resources.auth_error_rate_limit
import garvozo.composeapp.generated.resources.auth_error_timeout
import org.jetbrains.compose.resources.StringResource

/**
 * Orchestrates authentication flows for the login screen. Exposes a single
 * [state] flow + a one-shot [events] channel.
 *
 * `scope`, when given, replaces `viewModelScope` for all launched work.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    // `trySend` from any dispatcher won't block when this buffer is full
    // (DROP_OLDEST overwrites the oldest pending event), so any coroutine — main
    // or otherwise — can deliver a one-shot event without risk of suspension.
    private val _events = Channel<LoginEvent>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: Flow<LoginEvent> = _events.receiveAsFlow()

    /**
     * Holds at most one cooldown ticker. Each new start cancels the previous one, so two loops
     * never decrement together.
     */
    private var resendJob: Job? = null

    /** Current social sign-in job; cancelled when a new attempt starts. Independent of OTP send/verify. */
    private var socialJob: Job? = null

    /**
     * Generation guard for the social handshake. Every `launchSocialLogin` call
     * increments it and captures its own value; every terminal branch checks it
     * first and bails if a newer attempt has since started.
     */
    private var socialAttempt = 0

    fun dispatch(intent: LoginIntent) {
        when (intent) {
            is LoginIntent.SetEmail -> _state.update {
                // Editing the email clears the screen-level error so a stale banner doesn't
                // linger.
                it.copy(email = intent.value, errorRes = null)
            }

            LoginIntent.SignInWithGoogle -> {
                analyticsCapture("auth_login_attempt_google")
                launchSocialLogin("google") { authRepository.signInWithGoogle() }
            }

            LoginIntent.SignInWithApple -> {
                analyticsCapture("auth_login_attempt_apple")
                launchSocialLogin("apple") { authRepository.signInWithApple() }
            }

            LoginIntent.SignInWithMicrosoft -> {
                analyticsCapture("auth_login_attempt_google", mapOf("method" to "microsoft"))
                launchSocialLogin("microsoft") { authRepository.signInWithMicrosoft() }
            }

            LoginIntent.SendOtp -> sendOtp()

            is LoginIntent.SetOtpCode -> {
                // Digits only, capped at OTP_MAX_LENGTH so a pasted long token is truncated.
                val sanitized = intent.value.filter { it.isDigit() }.take(OTP_MAX_LENGTH)
                // Editing the code clears only the OTP error. The screen-level error is untouched.
                _state.update { it.copy(otp = it.otp.copy(code = sanitized, errorRes = null)) }
            }

            LoginIntent.VerifyOtp -> verifyOtp()
            LoginIntent.ResendOtp -> sendOtp(resend = true)
            LoginIntent.CancelOtp -> {
                // Stops the cooldown ticker and resets all OTP state, including email and
                // countdown, so the next send starts fresh.
                resendJob?.cancel()
                _state.update { it.copy(otp = OtpState()) }
            }
        }
    }

    private fun launchSocialLogin(method: String, call: suspend () -> Unit) {
        // Cancel the previous job and bump the generation before launching, so an older attempt
        // that is already past its suspension point still sees a mismatch and leaves state alone.
        socialJob?.cancel()
        socialAttempt++
        val attempt = socialAttempt
        socialJob = (scope ?: viewModelScope).launch {
            _state.update {
                it.copy(oauthWaiting = true, errorRes = null)
            }
            try {
                call()
                // A newer attempt superseded this one — its result is obsolete;
                // bow out without touching state.
                if (attempt != socialAttempt) return@launch
                // A null `currentUser` after the handshake means no session arrived;
                // report it as a timeout so the banner shows and the spinner stops.
                val user = authRepository.getCurrentUser()
                // The session is read back from the repository, not from `call()`, because a
                // handshake can return normally without producing a user.
                if (user == null) {
                    analyticsCapture(
                        "auth_login_failed",
                        mapOf(
                            "method" to method,
                            "error_class" to "OAuthCallbackTimeout",
                            "error_detail" to
                                "signInWith returned without a session (callback server " +
                                    "expired before the browser redirect)",
                        ),
                    )
                    _state.update {
                        it.copy(
                            oauthWaiting = false,
                            errorRes = Res.string.auth_error_timeout,
                        )
                    }
                    return@launch
                }
                _state.update { it.copy(oauthWaiting = false) }
                analyticsCapture("auth_login_succeeded", mapOf("method" to method))
                // With capacity 1 and DROP_OLDEST, this never suspends or fails, but an
                // uncollected earlier event is replaced by this one.
                _events.trySend(LoginEvent.LoggedIn)
            } catch (e: Exception) {
                // Superseded while suspended → resolve silently; the live attempt owns the UI.
                if (attempt != socialAttempt) return@launch
                // Network context (`system_proxy`, `auto_config_pac`) and the OAuth phase
                // travel with the failure so it can be classified from analytics alone.
                val systemProxy = detectSystemProxy(AppConfig.supabaseUrl)
                // Proxy and PAC detection run once and the same values go to both analytics and
                // Sentry, so the two reports always agree.
                val autoConfigPac = detectAutoConfigUrl()
                // Capture the full cause chain, not just `e.message`, since wrapped
                // errors often carry a null message.
                analyticsCapture(
                    "auth_login_failed",
                    mapOf(
                        "method" to method,
                        "error_class" to (e::class.simpleName ?: "Unknown"),
                        "error_detail" to authFailureDetail(e),
                        "job_active" to isActive,
                        "oauth_phase" to oauthPhase(e)?.label,
                        "system_proxy" to systemProxy,
                        "auto_config_pac" to autoConfigPac,
                    ),
                )
                // Also push to Sentry so the original exception type is kept;
                // `oauth_phase`, `system_proxy` and `auto_config_pac` ride along as tags.
                SentryService.captureException(
                    e,
                    mapOf(
                        "auth_method" to method,
                        "oauth_phase" to (oauthPhase(e)?.label ?: "none"),
                        "system_proxy" to systemProxy,
                        "auto_config_pac" to autoConfigPac,
                    ),
                )
                // The UI update comes after both reports, so the banner only appears once the
                // failure has been recorded.
                _state.update {
                    it.copy(oauthWaiting = false, errorRes = mapError(e))
                }
            }
        }
    }

    /**
     * Flattened, bounded cause chain for the `error_detail` analytics property.
     * Walks `cause` (stopping on self-reference) and joins `ClassName: message`.
     * Capped at 600 chars — it's a property, not a log.
     */
    private fun authFailureDetail(e: Throwable): String =
        generateSequence(e) { it.cause.takeIf { c -> c !== it } }
            .joinToString(" <- ") { "${it::class.simpleName}: ${it.message ?: ""}" }
            .take(600)

    private fun sendOtp(resend: Boolean = false) {
        val emailToSend = if (resend) _state.value.otp.email else _state.value.email
        // For a resend, the address the code was sent to wins. The typed email is used only when
        // that is blank, for example before any send has succeeded.
        val cleanEmail = emailToSend.trim().ifBlank { _state.value.email.trim() }
        if (!isPlausibleEmail(cleanEmail)) {
            _state.update {
                it.copy(errorRes = Res.string.auth_error_invalid_email)
            }
            return
        }
        // Runs after email validation, so an invalid address still shows its error while a send is
        // in flight.
        if (_state.value.otp.isSending) return

        analyticsCapture(
            "auth_login_attempt_email",
            mapOf("flow" to if (resend) "otp_resend" else "otp_send"),
        )
        (scope ?: viewModelScope).launch {
            _state.update {
                it.copy(
                    errorRes = null,
                    otp = it.otp.copy(isSending = true, errorRes = null),
                )
            }
            try {
                authRepository.sendEmailOtp(cleanEmail)
                _state.update {
                    // A resend keeps the digits already typed. A first send starts with an empty
                    // code.
                    it.copy(
                        otp = it.otp.copy(
                            isWaiting = true,
                            email = cleanEmail,
                            code = if (resend) it.otp.code else "",
                            isSending = false,
                            // Arm the resend cooldown on the first send too.
                            resendCountdown = RESEND_COOLDOWN_SECONDS,
                            errorRes = null,
                        ),
                    )
                }
                // Must follow the update that sets `resendCountdown`: the loop exits at once if it
                // reads a count of 0.
                startResendCooldown()
            } catch (e: Exception) {
                // Log class + cause chain so the underlying error is diagnosable
                // from the analytics stream.
                analyticsCapture(
                    "auth_login_failed",
                    mapOf(
                        "flow" to "otp_send",
                        "error_class" to (e::class.simpleName ?: "Unknown"),
                        "error_detail" to authFailureDetail(e),
                        "system_proxy" to detectSystemProxy(AppConfig.supabaseUrl),
                        "auto_config_pac" to detectAutoConfigUrl(),
                    ),
                )
                // The error is mapped once, outside `update`, whose lambda may run more than once
                // under contention.
                val mapped = mapError(e)
                _state.update {
                    // Only stay on the OTP screen if it was actually entered.
                    // `resendCountdown` is left untouched (not hard-reset) so a
                    // failed Resend doesn't silently drop a still-active cooldown.
                    if (it.otp.isWaiting) {
                        it.copy(otp = it.otp.copy(isSending = false, errorRes = mapped))
                    } else {
                        it.copy(errorRes = mapped, otp = it.otp.copy(isSending = false))
                    }
                }
            }
        }
    }

    private fun verifyOtp() {
        val current = _state.value.otp
        if (current.isVerifying) return
        // With the bounds 6..10, "12345" gets the too-short error. SetOtpCode already caps input
        // at 10 digits, so in practice only the lower bound rejects codes.
        if (current.code.length !in OTP_MIN_LENGTH..OTP_MAX_LENGTH) {
            _state.update {
                it.copy(otp = it.otp.copy(errorRes = Res.string.auth_error_otp_too_short))
            }
            return
        }
        // The stored OTP email is preferred. The typed email is a fallback only when no send has
        // recorded one.
        val email = current.email.ifBlank { _state.value.email.trim() }
        (scope ?: viewModelScope).launch {
            _state.update { it.copy(otp = it.otp.copy(isVerifying = true, errorRes = null)) }
            try {
                // Uses `current.code`, captured before launch, so digits typed after Verify don't
                // change what is submitted.
                authRepository.verifyEmailOtp(email, current.code)
                analyticsCapture("auth_login_succeeded", mapOf("method" to "otp"))
                // A successful login stops the cooldown ticker, so it no longer updates state.
                resendJob?.cancel()
                _state.update { it.copy(otp = it.otp.copy(isVerifying = false)) }
                _events.trySend(LoginEvent.LoggedIn)
            } catch (e: Exception) {
                analyticsCapture(
                    "auth_login_failed",
                    mapOf(
                        "method" to "otp",
                        "error_class" to (e::class.simpleName ?: "Unknown"),
                    ),
                )
                _state.update {
                    it.copy(
                        otp = it.otp.copy(
                            isVerifying = false,
                            errorRes = mapOtpVerifyError(e),
                        ),
                    )
                }
            }
        }
    }

    private fun startResendCooldown() {
        resendJob?.cancel()
        resendJob = (scope ?: viewModelScope).launch {
            // Ticks once per second: 60 starts give about 60 s. The loop ends early if cancelled
            // by CancelOtp, a new send or a successful verify.
            while (isActive && _state.value.otp.resendCountdown > 0) {
                delay(1_000)
                _state.update {
                    it.copy(
                        otp = it.otp.copy(
                            resendCountdown = (it.otp.resendCountdown - 1).coerceAtLeast(0),
                        ),
                    )
                }
            }
        }
    }

    private fun isPlausibleEmail(email: String): Boolean {
        val at = email.indexOf('@')
        if (at <= 0 || at == email.lastIndex) return false
        val domain = email.substring(at + 1)
        return domain.contains('.') && !domain.startsWith('.') && !domain.endsWith('.')
    }

    /**
     * Classification is done by substrings of the message, not by exception type. Network markers
     * are checked first, so a message matching both network and rate-limit maps to network.
     */
    private fun mapError(e: Exception): StringResource {
        val msg = e.message.orEmpty()
        return when {
            msg.contains("ConnectException") || msg.contains("UnknownHostException") ->
                Res.string.auth_error_network
            msg.contains("rate_limit") || msg.contains("over_email_send_rate_limit") ->
                Res.string.auth_error_rate_limit
            else -> Res.string.auth_error_generic
        }
    }

    /**
     * Network is checked first. "expired" and "invalid" match in any case, but "otp" is
     * case-sensitive. Anything else falls to the generic error.
     */
    private fun mapOtpVerifyError(e: Exception): StringResource {
        val msg = e.message.orEmpty()
        return when {
            msg.contains("ConnectException") || msg.contains("UnknownHostException") ->
                Res.string.auth_error_network
            msg.contains("expired", ignoreCase = true) ||
                msg.contains("invalid", ignoreCase = true) ||
                msg.contains("otp") ->
                Res.string.auth_error_otp_invalid
            else -> Res.string.auth_error_generic
        }
    }

    companion object {
        /**
         * Minimum code length accepted by [LoginIntent.VerifyOtp]; shorter codes
         * produce a too-short error instead of a verify call.
         */
        const val OTP_MIN_LENGTH = 6

        /** Maximum code length; longer input is truncated. */
        const val OTP_MAX_LENGTH = 10

        /** Resend cooldown in seconds. */
        const val RESEND_COOLDOWN_SECONDS = 60
    }
}
