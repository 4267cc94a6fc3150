/*
 * Holds fixed pieces of Compose UI for the history screen as lambda values stored in one object,
 * so the same instance can be passed into composable slots. Each lambda reads its string resource,
 * typography and colors only when it is invoked inside composition, so the text and styling follow
 * the current locale and theme. Some values build on others: searchIconWithTooltip puts searchIcon
 * inside a TooltipBox whose tooltip is searchTooltip, and searchTooltip in turn shows
 * searchTooltipText. Labels come in two forms, a RowScope form for button bodies and a plain form
 * for other slots.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.rememberTooltipState
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
import garvozo.composeapp.generated.resources.cd_delete_summary
import garvozo.composeapp.generated.resources.history_new_session_pill
import garvozo.composeapp.generated.resources.history_search_clear
import garvozo.composeapp.generated.resources.history_search_hint
import garvozo.composeapp.generated.resources.history_search_tooltip
import garvozo.composeapp.generated.resources.keywords_remove
import garvozo.composeapp.generated.resources.workspace_move_action
import garvozo.composeapp.generated.resources.workspace_move_menu_title
import org.jetbrains.compose.resources.stringResource

/**
 * Kotlin creates the object on first access, and each val is one lambda instance that captures no
 * outside state, so reusing it across recompositions passes an unchanged value.
 */
internal object ComposableSingletons {

    /**
     * RowScope receiver lets this fill a slot that expects RowScope content, such as a button
     * body; removeLabel shows the same label for plain slots.
     */
    val removeButtonLabel : @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.keywords_remove))

    }

    /**
     * Like removeButtonLabel, this has a RowScope receiver, so it can fill a button body directly.
     */
    val cancelButtonLabel : @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.action_cancel))

    }

    val removeLabel : @Composable (() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.keywords_remove))

    }

    /**
     * Unlike searchIcon, this icon has its own content description, so screen readers announce the
     * clear action without any tooltip.
     */
    val clearSearchIcon : @Composable (() -> Unit) = @Composable {
        Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(Res.string.history_search_clear),
        modifier = Modifier.size(size = Dimens.icon_size_medium))

    }

    /**
     * maxLines = 1 with Ellipsis keeps a long hint on a single line, cutting it with an ellipsis
     * instead of growing the field's height.
     */
    val searchPlaceholder : @Composable (() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.history_search_hint),
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis)

    }

    val searchTooltipText : @Composable (() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.history_search_tooltip))

    }

    /**
     * Tooltip text comes from searchTooltipText; it is read when this runs, not when the object is built.
     */
    val searchTooltip : @Composable (TooltipScope.() -> Unit) = @Composable {
        PlainTooltip(content = searchTooltipText)

    }

    val searchIcon : @Composable (() -> Unit) = @Composable {
        // Null description makes screen readers skip the icon; its meaning is carried by the
        // tooltip in searchIconWithTooltip.
        Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(size = Dimens.icon_size_medium),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)

    }

    /**
     * rememberTooltipState ties the show and hide state to the place where this lambda is
     * composed, so each use keeps its own state across recompositions; the position provider
     * places the tooltip above the icon.
     */
    val searchIconWithTooltip : @Composable (() -> Unit) = @Composable {
        TooltipBox(positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above), tooltip = searchTooltip,
        state = rememberTooltipState(),
        content = searchIcon)

    }

    /**
     * Padding of spacing_m horizontally and spacing_xs_plus vertically surrounds a centered row of
     * arrow and label, with spacing_xs between them.
     */
    val newSessionPill : @Composable (() -> Unit) = @Composable {
        Row(modifier = Modifier.padding(horizontal = Dimens.spacing_m, vertical = Dimens.spacing_xs_plus),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xs),
        verticalAlignment = Alignment.CenterVertically) {
            // The null description leaves the label text as the only thing a screen reader
            // announces for the pill.
            Icon(imageVector = Icons.Default.ArrowUpward, contentDescription = null, modifier = Modifier.size(size = Dimens.icon_size_small))
            Text(text = stringResource(Res.string.history_new_session_pill), style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * No size modifier is set, so this icon uses Material3 Icon's default size rather than the
     * icon_size_medium used by the search and clear icons.
     */
    val moveToWorkspaceIcon : @Composable (() -> Unit) = @Composable {
        Icon(
        imageVector = Icons.AutoMirrored.Filled.DriveFileMove,
        contentDescription = stringResource(Res.string.workspace_move_action),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)

    }

    val moveMenuTitle : @Composable (() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.workspace_move_menu_title),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)

    }

    /**
     * The null description makes the check decorative, so it adds nothing to what a screen reader
     * reads for the item.
     */
    val currentWorkspaceCheck : @Composable (() -> Unit) = @Composable {
        Icon(imageVector = Icons.Default.Check,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary)

    }

    /**
     * The content description gives this icon an accessible name, since it shows no visible text
     * of its own.
     */
    val deleteSummaryIcon : @Composable (() -> Unit) = @Composable {
        Icon(imageVector = Icons.Default.Delete,
        contentDescription = stringResource(Res.string.cd_delete_summary),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)

    }
}
