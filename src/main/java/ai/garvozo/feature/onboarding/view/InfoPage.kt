package ai.garvozo.feature.onboarding.view

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * One intro page: its title, text and picture.
 */
internal data class InfoPage(
  val title: StringResource,
  val description: StringResource,
  val image: DrawableResource,
)
