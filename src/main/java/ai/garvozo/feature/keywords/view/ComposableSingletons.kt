/*
 * Supplies ready-made composable slot lambdas, icons and localized text, for the keyword lists
 * screen to pass into Material3 components. Each lambda is a val held in an object, so it is
 * created once and every caller shares the same instance instead of building a new lambda on each
 * recomposition. Text lambdas resolve their string resources at composition time, so they follow
 * the current locale.
 */
package ai.garvozo.feature.keywords.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
import garvozo.composeapp.generated.resources.action_remove
import garvozo.composeapp.generated.resources.keywords_add_hint_accents
import garvozo.composeapp.generated.resources.keywords_add_keyword_hint
import garvozo.composeapp.generated.resources.keywords_delete_confirm_message
import garvozo.composeapp.generated.resources.keywords_delete_confirm_title
import garvozo.composeapp.generated.resources.keywords_new_list_name_hint

import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by KeywordListsScreen.
internal object ComposableSingletons {

    /**
     * The nested object groups the lambdas for the keyword lists screen. Its members are internal,
     * so only this module can reach them.
     */
    internal object KeywordListsScreenKt {

        /**
         * Icons here pass a null contentDescription, so accessibility services treat them as
         * decorative. The text next to them has to carry the meaning.
         */
        internal val addKeywordIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }

        internal val addKeywordHintText: @Composable () -> Unit = { Text(text = stringResource(Res.string.keywords_add_keyword_hint)) }

        /**
         * The small, muted style sets this hint apart from the main input text as secondary
         * guidance.
         */
        internal val addHintAccentsText: @Composable () -> Unit = { Text(text = stringResource(Res.string.keywords_add_hint_accents), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

        /**
         * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can
         * be passed in directly as button content.
         */
        internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.action_cancel)) }

        internal val editIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Edit, contentDescription = null) }

        internal val newListNameHintText: @Composable () -> Unit = { Text(text = stringResource(Res.string.keywords_new_list_name_hint)) }

        internal val removeButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.action_remove)) }

        internal val cancelIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = null) }

        /**
         * It draws the same Add icon as addKeywordIcon but is kept as its own value.
         */
        internal val addListIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }

        internal val deleteIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Delete, contentDescription = null) }

        internal val deleteConfirmTitleText: @Composable () -> Unit = { Text(text = stringResource(Res.string.keywords_delete_confirm_title)) }

        internal val confirmIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Check, contentDescription = null) }

        internal val deleteConfirmMessageText: @Composable () -> Unit = { Text(text = stringResource(Res.string.keywords_delete_confirm_message)) }

        /**
         * The AutoMirrored icon flips horizontally in right-to-left layouts, so the label shape
         * follows the reading direction.
         */
        internal val keywordLabelIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Label, contentDescription = null) }
    }
}
