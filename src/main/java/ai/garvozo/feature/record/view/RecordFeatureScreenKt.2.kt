/*
 * Builds pieces of the Mac do-not-disturb warning dialog on the record screen, plus a helper that
 * formats elapsed time. The confirm button hands both view models, their state holders and three
 * mutable holders to RecordFeatureScreenLambda56_0_0, which does the click work. The settings
 * button dispatches RecordIntent.OpenMacSettings to the record view model. The dialog body and the
 * confirm button share dndDialogCheckboxState: the body's row click passes a new value for it to
 * RecordFeatureScreenLambda36, and the confirm handler receives that same holder.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.dialog_dont_show_again
import garvozo.composeapp.generated.resources.record_warning_mac_dnd_msg

// Confirm button of the Mac do-not-disturb warning dialog.
@Composable
private fun RecordFeatureScreenLambda56(
    rState: androidx.compose.runtime.State<Any?>,
    vm: RecordViewModel,
    kState: androidx.compose.runtime.State<Any?>,
    keywordsVm: KeywordListsViewModel,
    dndDialogCheckboxState: MutableState<Boolean>,
    pendingKeywordSearch: MutableState<Any?>,
    showMacDndWarning: MutableState<Any?>
) {
    // The click only forwards its captured holders; the label comes from a shared composable
    // singleton rather than being built here.
    Button(
        onClick = {
            RecordFeatureScreenLambda56_0_0(
                vm,
                dndDialogCheckboxState,
                rState,
                pendingKeywordSearch,
                keywordsVm,
                kState,
                showMacDndWarning
            )
        },
        content = ComposableSingletonsRecordFeatureScreenKt.Lambda1711420115
    )
}

// Button that opens the Mac system settings.
@Composable
private fun RecordFeatureScreenLambda57(vm: RecordViewModel) {
    Button(
        onClick = {
            try {
                // Wrapped in try so an exception thrown while dispatching is printed to the stack
                // trace instead of propagating out of the click handler.
                vm.dispatch(RecordIntent.OpenMacSettings)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
        content = ComposableSingletonsRecordFeatureScreenKt.Lambda1767499951
    )
}

// Body of the Mac do-not-disturb warning dialog with a don't-show-again checkbox row.
@Composable
private fun RecordFeatureScreenLambda58(dndDialogCheckboxState: MutableState<Boolean>) {
    Column {
        Text(
            text = org.jetbrains.compose.resources.stringResource(
                Res.string.record_warning_mac_dnd_msg
            ),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(Dimens.spacing_m))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The new value is the negation of what RecordFeatureScreenLambda35 returns
                    // for the holder, so each tap anywhere on the row flips the box once.
                    RecordFeatureScreenLambda36(
                        dndDialogCheckboxState,
                        !RecordFeatureScreenLambda35(dndDialogCheckboxState)
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With onCheckedChange set to null the checkbox only displays the value and takes no
            // clicks of its own, so the row's clickable is the single path that changes it.
            Checkbox(
                checked = RecordFeatureScreenLambda35(dndDialogCheckboxState),
                onCheckedChange = null
            )
            Text(
                text = org.jetbrains.compose.resources.stringResource(Res.string.dialog_dont_show_again),
                modifier = Modifier.padding(start = Dimens.spacing_xs),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Formats a duration in milliseconds as hh:mm:ss.
private fun formatDuration(ms: Long): String {
    // Integer division drops the sub-second part, so 1999 ms becomes 1 second.
    val totalSeconds = (ms / 1000).toInt()
    val h = totalSeconds / 3600
    // For 3,725,000 ms: 3725 s gives h = 1, m = 125 / 60 = 2, s = 5, formatted as "01:02:05".
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    // Hours are not wrapped at 24, so 90,000,000 ms gives "25:00:00"; %02d only pads, so
    // three-digit hours print in full.
    return "%02d:%02d:%02d".format(h, m, s)
}
