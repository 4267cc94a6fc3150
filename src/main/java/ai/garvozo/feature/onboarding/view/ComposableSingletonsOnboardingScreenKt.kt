/*
 * Keeps shared composable lambdas in one object: a preview of IntroPages and two RowScope labels
 * for the skip and previous buttons. Each label reads its text from string resources when it
 * composes.
 */
package ai.garvozo.feature.onboarding.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.onboarding_skip
import garvozo.composeapp.generated.resources.onboarding_previous

internal object ComposableSingletonsOnboardingScreenKt {
  /**
   * IntroPages takes two callbacks, and both are passed as no-ops here.
   */
  internal val introPagesPreview: @Composable () -> Unit = {
      IntroPages({ }, { })
      }
  /**
   * The text color is onSurface at half alpha, so this label is dimmer than the bold previous
   * label.
   */
  internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
      val skipText =
          stringResource(Res.string.onboarding_skip)
              Text(
              text = skipText,
              color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
              style = MaterialTheme.typography.bodyMedium,
              )
          }
  /**
   * copy keeps every titleSmall setting except the weight, which is forced to bold.
   */
  internal val previousButtonLabel: @Composable RowScope.() -> Unit = {
      val previousText =
          stringResource(Res.string.onboarding_previous)
              Text(
              text = previousText,
              style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
              )
          }
}
