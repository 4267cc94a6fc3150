package ai.garvozo.feature.onboarding.view

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * Private, so only code in this file can create or read these pages.
 */
private data class InfoPage(
  val title: StringResource,
  val description: StringResource,
  val image: DrawableResource,
)
