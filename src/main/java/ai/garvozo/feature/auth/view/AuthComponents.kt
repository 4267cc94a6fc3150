/*
 * Compose pieces for the sign-in screens: a frame that splits or stacks by width, brand and hero
 * visuals, an error banner, provider buttons, a labelled divider, a text field and a primary
 * button. Every colour and size comes from the theme's Dimens and colour constants, so restyling
 * happens there rather than here. The three provider buttons all go through one private builder
 * that differs only in icon and label. The pieces hold no state of their own beyond the scroll
 * positions the frame remembers; text, enabled flags and click handlers all come from the caller.
 */
package ai.garvozo.feature.auth.view

import ai.garvozo.ui.theme.Canvas
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.ErrorColor
import ai.garvozo.ui.theme.ErrorContainer
import ai.garvozo.ui.theme.MainText
import ai.garvozo.ui.theme.OnErrorContainer
import ai.garvozo.ui.theme.OnPrimary
import ai.garvozo.ui.theme.OutlineVariantColor
import ai.garvozo.ui.theme.PrimaryAccent
import ai.garvozo.ui.theme.PrimaryContainer
import ai.garvozo.ui.theme.Section
import ai.garvozo.ui.theme.SecondaryText
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_icon
import garvozo.composeapp.generated.resources.app_name
import garvozo.composeapp.generated.resources.ic_apple
import garvozo.composeapp.generated.resources.ic_google
import garvozo.composeapp.generated.resources.ic_microsoft
import kotlin.math.abs
import kotlin.math.sin
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** The leading icon of the email field. */
val emailIcon: ImageVector = Icons.Filled.Email

/**
 * The sign-in frame: from [Dimens.auth_split_breakpoint] on, the [hero] on the left and the form
 * on the right; narrower, the hero above the form, both scrolling.
 */
@Composable
fun AuthSplitLayout(hero: @Composable () -> Unit, content: @Composable () -> Unit) {
    // BoxWithConstraints exposes maxWidth, so the split-or-stack choice is made again whenever the
    // window is resized across the breakpoint; a width exactly at the breakpoint gets the split
    // layout.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Canvas)) {
        if (maxWidth >= Dimens.auth_split_breakpoint) {
            // Both halves take weight 1f and so share the width equally: a 1200 dp window gives
            // each half 600 dp before its padding.
            Row(modifier = Modifier.fillMaxSize()) {
                // The Section background fills the whole left half, while the hero sits vertically
                // centred at its start edge.
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight().background(Section).padding(Dimens.spacing_xxl),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The cap keeps the hero from stretching across a wide half; a narrower half
                    // still shrinks it.
                    Box(modifier = Modifier.widthIn(max = Dimens.auth_hero_max_width)) { hero() }
                }
                // Only the form half scrolls, so a long form moves while the hero stays put;
                // verticalScroll comes before padding, so the padding scrolls along with the form.
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                        .padding(Dimens.spacing_xxl),
                    contentAlignment = Alignment.Center
                ) {
                    // Caps the form's width so its fields do not stretch across a wide half.
                    Box(modifier = Modifier.widthIn(max = Dimens.auth_form_max_width)) { content() }
                }
            }
        } else {
            // When stacked, one scroll state covers the whole column, so the hero scrolls away
            // together with the form.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.spacing_l),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // widthIn followed by fillMaxWidth fills the width up to the cap; hero and form
                // share the same cap, so their edges line up.
                Box(modifier = Modifier.widthIn(max = Dimens.auth_form_max_width).fillMaxWidth()) { hero() }
                // Vertical gap between the stacked hero and the form.
                Spacer(Modifier.height(Dimens.spacing_xl))
                Box(modifier = Modifier.widthIn(max = Dimens.auth_form_max_width).fillMaxWidth()) { content() }
            }
        }
    }
}

/** The app icon and name. */
@Composable
fun BrandWordmark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the app name beside it already says what it
        // is.
        Image(painterResource(Res.drawable.app_icon), contentDescription = null, modifier = Modifier.size(Dimens.spacing_xl))
        Spacer(Modifier.width(Dimens.spacing_s_plus_extra))
        // A fixed 24 sp bold size is used here instead of a typography style.
        Text(stringResource(Res.string.app_name), color = MainText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/** A still row of waveform bars between the auth waveform's minimum and maximum heights. */
@Composable
fun HeroWaveform(modifier: Modifier = Modifier) {
    // The height is fixed at the maximum bar height, while the width comes from the caller's
    // modifier.
    Canvas(modifier = modifier.height(Dimens.auth_waveform_max_height)) {
        // Each bar gets an equal slot of the width: a 480 px canvas gives 48 slots of 10 px.
        val bars = 48
        val step = size.width / bars
        val minH = Dimens.auth_waveform_min_height.toPx()
        for (i in 0 until bars) {
            // The absolute product of two sines lies between 0 and 1, so h runs from minH up to
            // the full height; at i = 0, sin(0) is 0 and h is exactly minH. The formula has no
            // time input, so the pattern is the same on every draw.
            val h = minH + (size.height - minH) * abs(sin(i * 0.45f) * sin(i * 0.13f + 0.6f))
            // Each bar fills the middle 0.6 of its slot, leaving 0.2 of a slot on each side, and
            // is centred vertically; with 10 px slots, bar i starts at i·10+2 px, is 6 px wide and
            // has a 3 px corner radius, which fully rounds its ends.
            drawRoundRect(
                color = PrimaryAccent,
                topLeft = Offset(i * step + step * 0.2f, (size.height - h) / 2),
                size = Size(step * 0.6f, h),
                cornerRadius = CornerRadius(step * 0.3f)
            )
        }
    }
}

/** One point of the hero's list, after a check mark. */
@Composable
fun ValueBullet(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A circular tinted disc behind a centred check mark.
        Box(
            modifier = Modifier.size(Dimens.auth_value_bullet_size).background(PrimaryContainer, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The check is decorative; the text beside it carries the meaning.
            Icon(Icons.Filled.Check, contentDescription = null, tint = PrimaryAccent, modifier = Modifier.size(Dimens.icon_size_medium))
        }
        Spacer(Modifier.width(Dimens.spacing_s_plus_extra))
        Text(text, color = MainText, style = MaterialTheme.typography.bodyLarge)
    }
}

/** An error message with a stripe on its left. */
@Composable
fun AuthErrorBanner(message: String) {
    // IntrinsicSize.Min sizes the row to its text, so the stripe's fillMaxHeight matches the
    // message height instead of taking the largest height allowed.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            .background(ErrorContainer.copy(alpha = 0.35f), RoundedCornerShape(Dimens.corner_radius_small))
    ) {
        // The solid error-colour stripe on the left edge, drawn against the faint 0.35-alpha
        // container background.
        Box(modifier = Modifier.width(Dimens.auth_error_banner_stripe_width).fillMaxHeight().background(ErrorColor))
        // The padding keeps the message clear of the stripe and of the banner's edges.
        Text(
            text = message,
            color = OnErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(Dimens.spacing_s_plus_extra)
        )
    }
}

/**
 * Shared by the three provider buttons; the label is a plain string, not a string resource.
 */
@Composable
private fun OAuthButton(icon: DrawableResource, label: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean) {
    // The caller's modifier comes first, and a fixed height is added to it so the provider buttons
    // match in height.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(Dimens.oauth_button_height),
        enabled = enabled,
        shape = RoundedCornerShape(Dimens.corner_radius_medium)
    ) {
        // The provider logo is decorative because the label names the provider.
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(Dimens.icon_size_large))
        Spacer(Modifier.width(Dimens.spacing_s_plus_extra))
        Text(label, color = MainText, fontWeight = FontWeight.Medium)
    }
}

/** Sign in with Google. */
@Composable
fun OAuthGoogleButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OAuthButton(Res.drawable.ic_google, "Google", onClick, modifier, enabled)

/** Sign in with Apple. */
@Composable
fun OAuthAppleButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OAuthButton(Res.drawable.ic_apple, "Apple", onClick, modifier, enabled)

/** Sign in with Microsoft. */
@Composable
fun OAuthMicrosoftButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OAuthButton(Res.drawable.ic_microsoft, "Microsoft", onClick, modifier, enabled)

/** A horizontal rule with [label] in its middle. */
@Composable
fun DividerWithLabel(label: String) {
    // spacedBy puts the same gap on both sides of the label.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s_plus_extra)) {
        // The two dividers each take weight 1f, so they split the remaining width equally and keep
        // the label centred.
        HorizontalDivider(modifier = Modifier.weight(1f), color = OutlineVariantColor)
        Text(label, color = SecondaryText, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(modifier = Modifier.weight(1f), color = OutlineVariantColor)
    }
}

/** A one-line text field of the sign-in forms. */
@Composable
fun AuthInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    enabled: Boolean,
    isError: Boolean = false
) {
    // Always fills the width and stays on one line; the caller's keyboard options and actions are
    // passed through unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        placeholder = { Text(placeholder) },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        enabled = enabled,
        isError = isError,
        singleLine = true,
        shape = RoundedCornerShape(Dimens.corner_radius_medium)
    )
}

/** The main action of a form. */
@Composable
fun GarvozoPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    // Fixed height and medium corners to match the text fields and provider buttons, with the
    // accent colour as fill.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(Dimens.primary_button_height),
        shape = RoundedCornerShape(Dimens.corner_radius_medium),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryAccent, contentColor = OnPrimary)
    ) {
        // The label takes its colour from the button's contentColor.
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}
