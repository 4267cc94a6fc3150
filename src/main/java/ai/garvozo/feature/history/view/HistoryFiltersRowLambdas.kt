/*
 * Supplies fixed composable slot contents for the history filters row: decorative icons, a
 * clear-all label row, a spacer matching the medium icon size, and sample date chips and a section
 * header with hard-coded text. Each value is a lambda held in an object property, so it is created
 * once and the same instance is reused wherever it is passed.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_filter_clear_all
import org.jetbrains.compose.resources.stringResource

/**
 * Composable slot lambdas used by the history filters row.
 */
@Suppress("ImplicitUnitReturnType")
internal object HistoryFiltersRowLambdas {

    /**
     * A null contentDescription leaves the icon out of accessibility announcements, so any label
     * has to come from surrounding content.
     */
    val LanguageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Language,
            contentDescription = null,
            modifier = Modifier.size(Dimens.icon_size_medium),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val TuneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            modifier = Modifier.size(Dimens.icon_size_medium),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The icon and label share the onSurfaceVariant color, so the row reads as one muted control;
     * the label text comes from generated string resources and follows the app's locale.
     */
    val ClearAllRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = Dimens.spacing_s_plus,
                vertical = Dimens.spacing_xs_plus,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xs),
        ) {
            // Uses the small icon size, not the medium size of the other icons, which suits the
            // labelSmall text beside it.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(Dimens.icon_size_small),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = stringResource(Res.string.history_filter_clear_all),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * The only icon here tinted with the primary color instead of onSurfaceVariant.
     */
    val CheckIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(Dimens.icon_size_medium),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Fills the same square as the medium icons, so it can take CheckIcon's place without shifting
     * neighbouring content.
     */
    val IconSpacer: @Composable () -> Unit = {
        Spacer(Modifier.size(Dimens.icon_size_medium))
    }

    val DateChip: @Composable () -> Unit = {
        Box(Modifier.padding(16.dp)) {
            // The label is hard-coded and the handler is an empty lambda, so tapping this chip
            // does nothing.
            FilterChipShell(
                Icons.Default.DateRange,
                "Data",
                false,
                {},
            )
        }
    }

    val DateRangeChip: @Composable () -> Unit = {
        Box(Modifier.padding(16.dp)) {
            // Differs from DateChip only in its label, the true flag and one extra empty lambda
            // argument.
            FilterChipShell(
                Icons.Default.DateRange,
                "01 – 15 abr",
                true,
                {},
                {},
            )
        }
    }

    /**
     * The fixed 280 dp width and 16 dp padding give the header a set size, whatever the space
     * around it.
     */
    val LanguageSection: @Composable () -> Unit = {
        Box(Modifier.padding(16.dp).width(280.dp)) {
            SectionHeader("Idioma")
        }
    }
}
