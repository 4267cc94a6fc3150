package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.live_context_auto_cost
import garvozo.composeapp.generated.resources.live_context_auto_label
import garvozo.composeapp.generated.resources.live_context_auto_label_no_interval
import org.jetbrains.compose.resources.stringResource

/**
 * Content of the live-context controls: the manual partial button, followed by a clickable
 * row with the auto-partial checkbox, its label and the cost text.
 */
@Composable
private fun LiveContextControlsCard(
    state: RecordState,
    cooldownRemainingSec: Int,
    partialCost: Int,
    intervalMin: Long?,
    buttonEnabled: Boolean,
    onRequestManualPartial: () -> Unit,
    onToggleAutoPartial: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.padding(Dimens.spacing_s_plus_extra)) {
        Button(
            onClick = onRequestManualPartial,
            modifier = Modifier.fillMaxWidth(),
            enabled = buttonEnabled,
        ) {
            // Whether the button is enabled comes from buttonEnabled; a nonzero
            // cooldownRemainingSec alone does not disable it here.
            liveContextControlsRowContent(state, cooldownRemainingSec, partialCost)
        }

        Spacer(Modifier.height(Dimens.spacing_s))

        // Tapping anywhere on the row flips the auto-partial setting.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { onToggleAutoPartial(!state.partialSummariesEnabled) }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox and the row both pass the value opposite to
            // state.partialSummariesEnabled, so onToggleAutoPartial always receives the new
            // desired setting rather than a request to flip it.
            Checkbox(
                checked = state.partialSummariesEnabled,
                onCheckedChange = onToggleAutoPartial,
            )
            Spacer(Modifier.width(Dimens.spacing_xs))
            // Weight 1f gives the texts only the width left after the checkbox and spacer, so long
            // labels wrap instead of pushing past the row.
            Column(modifier = Modifier.weight(1f)) {
                // A null interval selects the label variant without a number, so no placeholder is
                // ever filled with "null".
                val autoLabel = if (intervalMin != null) {
                    stringResource(Res.string.live_context_auto_label, intervalMin.toString())
                } else {
                    stringResource(Res.string.live_context_auto_label_no_interval)
                }
                Text(
                    text = autoLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The same partialCost drives both this text and the manual button content.
                Text(
                    text = stringResource(Res.string.live_context_auto_cost, partialCost),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
