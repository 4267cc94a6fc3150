/*
 * Renders the login screen by collecting the view model's state and showing either an email form
 * or a one-time-code form inside a split layout next to a hero pane. User actions go back as
 * LoginIntent values through one onIntent callback, which the stateful LoginScreen binds to
 * viewModel::dispatch, while LoginScreenContent stays stateless and renders whatever LoginState it
 * is given. The pane shown depends only on state.otp.isWaiting, so the view model switches modes
 * by updating OtpState. canSendOtp and canVerifyOtp decide whether the send and verify buttons are
 * enabled, and the keyboard Done actions check the same guards before dispatching. Login success
 * is handled as a one-shot event rather than as state, and the events are passed to a collector
 * built around onLoginSuccess.
 */
package ai.garvozo.feature.auth.view

import ai.garvozo.feature.auth.viewmodel.LoginIntent
import ai.garvozo.feature.auth.viewmodel.LoginState
import ai.garvozo.feature.auth.viewmodel.LoginViewModel
import ai.garvozo.feature.auth.viewmodel.OtpState
import ai.garvozo.ui.components.BlockingLoadingEffect
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.MainText
import ai.garvozo.ui.theme.PrimaryAccent
import ai.garvozo.ui.theme.SecondaryText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.auth_divider_email
import garvozo.composeapp.generated.resources.auth_email_label
import garvozo.composeapp.generated.resources.auth_email_placeholder
import garvozo.composeapp.generated.resources.auth_hero_bullet_docs
import garvozo.composeapp.generated.resources.auth_hero_bullet_free
import garvozo.composeapp.generated.resources.auth_hero_bullet_offline
import garvozo.composeapp.generated.resources.auth_hero_bullet_private
import garvozo.composeapp.generated.resources.auth_hero_tagline
import garvozo.composeapp.generated.resources.auth_login_subtitle
import garvozo.composeapp.generated.resources.auth_login_title
import garvozo.composeapp.generated.resources.auth_otp_change_email
import garvozo.composeapp.generated.resources.auth_otp_code_label
import garvozo.composeapp.generated.resources.auth_otp_code_placeholder
import garvozo.composeapp.generated.resources.auth_otp_desc
import garvozo.composeapp.generated.resources.auth_otp_resend_button
import garvozo.composeapp.generated.resources.auth_otp_resend_cooldown
import garvozo.composeapp.generated.resources.auth_otp_send_button
import garvozo.composeapp.generated.resources.auth_otp_sending
import garvozo.composeapp.generated.resources.auth_otp_title
import garvozo.composeapp.generated.resources.auth_otp_verify_button
import garvozo.composeapp.generated.resources.auth_otp_verifying
import garvozo.composeapp.generated.resources.auth_waiting_browser
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = koinInject()
) {
    // The `by` delegate reads the latest value of the state flow, and each new emission recomposes
    // everything below with the new LoginState.
    val state by viewModel.state.collectAsState()

    // Keyed on the view model, so the one-shot event collection starts once and restarts only if a
    // different instance is injected. Errors are not events: the panes show them from
    // state.errorRes and otp.errorRes.
    LaunchedEffect(viewModel) {
        // collect suspends for as long as the effect is in composition. When the screen leaves
        // composition, the effect's coroutine is cancelled and collection stops, so onLoginSuccess
        // cannot fire after that.
        viewModel.events.collect(LoginSuccessCollector(onLoginSuccess))
    }

    // The content gets only a plain state snapshot and a callback, so it can render any LoginState
    // without a view model.
    LoginScreenContent(state = state, onIntent = viewModel::dispatch)
}

@Composable
fun LoginScreenContent(
    state: LoginState,
    onIntent: (LoginIntent) -> Unit
) {
    // The same isLoading flag also disables the three OAuth buttons and the email field, and it is
    // part of the canSendOtp guard.
    BlockingLoadingEffect(isBlocking = state.isLoading)

    AuthSplitLayout(hero = { LoginHeroWide() }) {
        // The mode depends on this one flag. When the view model clears it, for example after
        // handling CancelOtp, the email form comes back showing whatever state.email still holds.
        if (state.otp.isWaiting) {
            OtpFormPane(state = state, onIntent = onIntent)
        } else {
            EmailFormPane(state = state, onIntent = onIntent)
        }
    }
}

/* ---- Hero pane: wordmark, tagline, waveform and value bullets. ---- */

@Composable
fun LoginHeroWide() {
    // The list order is the display order. The strings are resolved during composition, on every
    // recomposition of this pane.
    val bullets = listOf(
        stringResource(Res.string.auth_hero_bullet_private),
        stringResource(Res.string.auth_hero_bullet_offline),
        stringResource(Res.string.auth_hero_bullet_docs),
        stringResource(Res.string.auth_hero_bullet_free),
    )
    Column(verticalArrangement = Arrangement.Center) {
        BrandWordmark()
        Spacer(Modifier.height(Dimens.spacing_xxl))
        Text(
            text = stringResource(Res.string.auth_hero_tagline),
            color = MainText,
            fontSize = 32.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.4).sp,
            lineHeight = 40.sp
        )
        Spacer(Modifier.height(Dimens.spacing_xl))
        HeroWaveform(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(Dimens.spacing_xxl))
        // The spacer is added only for index > 0, so the four bullets get three gaps between them
        // and no gap above the first.
        bullets.forEachIndexed { index, text ->
            if (index > 0) Spacer(Modifier.height(Dimens.spacing_m))
            ValueBullet(text = text)
        }
    }
}

/* ---- Email-entry mode (default). OAuth buttons above a divider,
   then an email field and a send-code button. ---- */

@Composable
private fun EmailFormPane(
    state: LoginState,
    onIntent: (LoginIntent) -> Unit
) {
    Column {
        Text(
            text = stringResource(Res.string.auth_login_title),
            color = MainText,
            fontSize = 36.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 44.sp
        )
        Spacer(Modifier.height(Dimens.spacing_s))
        Text(
            text = stringResource(Res.string.auth_login_subtitle),
            color = SecondaryText,
            style = MaterialTheme.typography.bodyMedium
        )

        // The banner appears only when errorRes is non-null. The value is a string resource key
        // that is resolved to text here, not a message.
        state.errorRes?.let { errKey ->
            Spacer(Modifier.height(Dimens.spacing_l))
            AuthErrorBanner(message = stringResource(errKey))
        }

        Spacer(Modifier.height(Dimens.spacing_xl))
        // The OAuth buttons are disabled while isLoading but not while otp.isSending, so they stay
        // clickable while a code request is in flight.
        OAuthGoogleButton(
            onClick = { onIntent(LoginIntent.SignInWithGoogle) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading
        )
        Spacer(Modifier.height(Dimens.spacing_s_plus_extra))
        OAuthAppleButton(
            onClick = { onIntent(LoginIntent.SignInWithApple) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading
        )
        Spacer(Modifier.height(Dimens.spacing_s_plus_extra))
        OAuthMicrosoftButton(
            onClick = { onIntent(LoginIntent.SignInWithMicrosoft) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading
        )

        // The inline spinner and browser hint depend only on oauthWaiting, independently of
        // isLoading.
        if (state.oauthWaiting) {
            Spacer(Modifier.height(Dimens.spacing_l))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = PrimaryAccent,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(Dimens.spacing_s))
                Text(
                    text = stringResource(Res.string.auth_waiting_browser),
                    color = SecondaryText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(Dimens.spacing_l))
        DividerWithLabel(label = stringResource(Res.string.auth_divider_email))
        Spacer(Modifier.height(Dimens.spacing_l))

        // The field is locked while loading or while a code is being sent, so the address cannot
        // change under a pending send. Done dispatches SendOtp only if canSendOtp passes, which
        // means the keyboard cannot get past a disabled button.
        AuthInputField(
            value = state.email,
            onValueChange = { onIntent(LoginIntent.SetEmail(it)) },
            label = stringResource(Res.string.auth_email_label),
            leadingIcon = emailIcon,
            placeholder = stringResource(Res.string.auth_email_placeholder),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { if (canSendOtp(state)) onIntent(LoginIntent.SendOtp) }
            ),
            enabled = !state.isLoading && !state.otp.isSending
        )

        Spacer(Modifier.height(Dimens.spacing_l))
        // While a send is pending the label switches to the sending text, and the button is also
        // disabled then because canSendOtp fails on otp.isSending.
        val ctaText = stringResource(
            if (state.otp.isSending) Res.string.auth_otp_sending
            else Res.string.auth_otp_send_button
        )
        GarvozoPrimaryButton(
            text = ctaText,
            onClick = { onIntent(LoginIntent.SendOtp) },
            enabled = canSendOtp(state),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/* ---- Code-entry mode. The OAuth + email controls disappear; the
   pane shows the recipient address, the 6-10 digit input, a verify
   CTA, a resend link (with countdown while cooling down), and a
   cancel link that swaps back to the email form. ---- */

@Composable
private fun OtpFormPane(
    state: LoginState,
    onIntent: (LoginIntent) -> Unit
) {
    val otp = state.otp
    Column {
        Text(
            text = stringResource(Res.string.auth_otp_title),
            color = MainText,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.sp
        )
        Spacer(Modifier.height(Dimens.spacing_s))
        // The description uses otp.email, the address held in OtpState for this code step, rather
        // than state.email from the form.
        Text(
            text = formatOtpDesc(stringResource(Res.string.auth_otp_desc), otp.email),
            color = SecondaryText,
            style = MaterialTheme.typography.bodyMedium
        )

        // Code-step errors come from otp.errorRes, separately from state.errorRes. The same value
        // also puts the field below into its error look.
        otp.errorRes?.let { errKey ->
            Spacer(Modifier.height(Dimens.spacing_l))
            AuthErrorBanner(message = stringResource(errKey))
        }

        Spacer(Modifier.height(Dimens.spacing_xl))

        // The field stays enabled unless a verification is running, so the user can correct a
        // rejected code while the error is shown. Done applies the same canVerifyOtp guard as the
        // button.
        AuthInputField(
            value = otp.code,
            onValueChange = { onIntent(LoginIntent.SetOtpCode(it)) },
            label = stringResource(Res.string.auth_otp_code_label),
            leadingIcon = Icons.Filled.Pin,
            placeholder = stringResource(Res.string.auth_otp_code_placeholder),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { if (canVerifyOtp(otp)) onIntent(LoginIntent.VerifyOtp) }
            ),
            enabled = !otp.isVerifying,
            isError = otp.errorRes != null
        )

        Spacer(Modifier.height(Dimens.spacing_l))
        // The verifying label appears while otp.isVerifying is true, and canVerifyOtp disables the
        // button for that whole time.
        val ctaText = stringResource(
            if (otp.isVerifying) Res.string.auth_otp_verifying
            else Res.string.auth_otp_verify_button
        )
        GarvozoPrimaryButton(
            text = ctaText,
            onClick = { onIntent(LoginIntent.VerifyOtp) },
            enabled = canVerifyOtp(otp),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(Dimens.spacing_l))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Any positive countdown shows the cooldown text with the remaining number. Only at
            // zero or below is the resend link offered, e.g. 30 shows the text and 0 shows the
            // link.
            if (otp.resendCountdown > 0) {
                Text(
                    text = stringResource(
                        Res.string.auth_otp_resend_cooldown,
                        otp.resendCountdown
                    ),
                    color = SecondaryText,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Resend is blocked while a send or a verification is pending, so two requests
                // cannot overlap from this control.
                TextButton(
                    onClick = { onIntent(LoginIntent.ResendOtp) },
                    enabled = !otp.isSending && !otp.isVerifying
                ) {
                    Text(
                        text = stringResource(Res.string.auth_otp_resend_button),
                        color = PrimaryAccent,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        Spacer(Modifier.height(Dimens.spacing_s))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Cancel is blocked only during verification, which means it can still be pressed
            // while a resend is being sent.
            TextButton(
                onClick = { onIntent(LoginIntent.CancelOtp) },
                enabled = !otp.isVerifying
            ) {
                Text(
                    text = stringResource(Res.string.auth_otp_change_email),
                    color = SecondaryText,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/* ---- Helpers ---- */

private fun formatOtpDesc(template: String, email: String): String =
    // Substitutes the recipient address into the `%1$s` placeholder.
    template.replace("%1\$s", email)

/**
 * This only checks that the email is not blank, not its format. For example, "   " fails and "a"
 * passes, and it also fails while loading or sending.
 */
private fun canSendOtp(state: LoginState): Boolean =
    !state.isLoading && !state.otp.isSending && state.email.isNotBlank()

/**
 * The check counts characters, not digits, within the inclusive range. For example, "12345" (5)
 * fails, "123456" (6) passes, "1234567890" (10) passes and 11 characters fail.
 */
private fun canVerifyOtp(otp: OtpState): Boolean =
    !otp.isVerifying && otp.code.length in 6..10
