package ai.garvozo.ui

import ai.garvozo.feature.data.UiMessage
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/**
 * Resource is looked up in the current locale; Dynamic is shown as it came.
 */
@Composable
fun UiMessage.asString(): String = when (this) {
    is UiMessage.Resource -> stringResource(res)
    is UiMessage.Dynamic -> value
}
