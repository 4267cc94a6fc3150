/*
 * Stores the intro screen's composable lambdas as fields of one object, so each lambda is created
 * once, when the object is first used.
 */
package ai.garvozo.feature.onboarding.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import org.jetbrains.compose.resources.stringResource
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.local_ai_intro_button

internal object ComposableSingletonsLocalAiIntroScreenKt {
  internal val localAiIntroScreenPreview: @Composable () -> Unit = {
      LocalAiIntroScreen({ })
      }
  /**
   * The RowScope receiver lets this fill a button's content slot; it shows the localized intro
   * button text.
   */
  internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(Res.string.local_ai_intro_button))
      }
}
