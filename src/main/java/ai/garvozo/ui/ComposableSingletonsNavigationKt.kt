/*
 * Provides two reusable composable icon lambdas for a collapsible menu toggle: a left arrow
 * labelled as collapse, and a right arrow labelled as expand. Both use auto-mirrored arrows, so
 * their direction flips in right-to-left layouts, and both take their accessibility text from
 * generated string resources.
 */
package ai.garvozo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.cd_collapse_menu
import garvozo.composeapp.generated.resources.cd_expand_menu
import org.jetbrains.compose.resources.stringResource

@Suppress("ktlint", "detekt")
internal object ComposableSingletonsNavigationKt {
    val collapseMenuIcon: @Composable () -> Unit = @Composable {
        // The tint comes from onSurfaceVariant, so the icon follows the current Material theme
        // colours.
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(
                        Res.string.cd_collapse_menu
                ), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val expandMenuIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = stringResource(
                        Res.string.cd_expand_menu
                ), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
