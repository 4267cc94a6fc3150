/*
 * Shows a single centred page: a headline, a dimmer line of body text, and a Continue button. It
 * keeps no state. Its only output is the onContinue callback, so the caller decides what comes
 * next.
 */
package ai.garvozo.feature.onboarding.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.auth_hero_bullet_offline
import garvozo.composeapp.generated.resources.record_mic_local_tooltip
import org.jetbrains.compose.resources.stringResource

/**
 * Tells the user that transcription can run on this computer, before the hardware calibration
 * that follows on Continue.
 */
@Composable
fun LocalAiIntroScreen(onContinue: () -> Unit) {
    // The background is painted before the padding, so the colour fills the whole screen and the
    // content sits inside the padding.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(Dimens.spacing_xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both texts reuse existing string resources instead of strings of their own.
        Text(
            text = stringResource(Res.string.auth_hero_bullet_offline),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Dimens.spacing_l))
        // The secondary line uses the onSurface colour at 70% opacity, which makes it read as less
        // important than the headline.
        Text(
            text = stringResource(Res.string.record_mic_local_tooltip),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Dimens.spacing_xl))
        // Pressing the button only calls onContinue and does nothing else.
        Button(onClick = onContinue, content = ComposableSingletonsLocalAiIntroScreenKt.continueButtonLabel)
    }
}
