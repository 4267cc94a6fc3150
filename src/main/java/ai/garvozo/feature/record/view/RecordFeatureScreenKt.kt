/*
 * Renders the record screen's compact audio source controls inside a column. It shows a segmented
 * picker for the source and, depending on the source held in the record state, a mic hint tooltip
 * and one or two rows that each pair a device dropdown with a play button. Each visibility check
 * and device lookup reads the shared rState through recordStateOf, so the block recomposes to
 * match the current source and device lists. Picks of a source or a device go to the view model
 * through helper functions. The test dialogs are opened only through lambdas that the caller
 * supplies.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioDevice
import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.ui.components.LabelledDropdown
import ai.garvozo.ui.components.SegmentedButton
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.record_dropdown_mic_label
import garvozo.composeapp.generated.resources.record_dropdown_sys_label
import garvozo.composeapp.generated.resources.record_mic_hint_tooltip
import org.jetbrains.compose.resources.stringResource

/**
 * Holds the screen's composables and keeps no state of its own.
 */
object RecordFeatureScreenKt {
    /**
     * Compact audio source selector: a segmented button for the source, a mic hint
     * tooltip (mic / both), plus the microphone device dropdown (mic / both) and the
     * system device dropdown (system / both) on their own lines.
     */
    @Composable
    private fun ColumnScope.CompactAudioSourceBar(
        rState: State<RecordState>,
        vm: RecordViewModel,
        pendingAudioSource: MutableState<AudioSource?>,
        showAudioWarning: MutableState<Boolean>,
        audioSources: List<String>,
        selectedAudioSourceDisplay: String,
        audioSourceMic: String,
        audioSourceSys: String,
        defaultSourceLabel: String,
        onShowMicTestDialog: () -> Unit,
        onShowSystemTestDialog: () -> Unit,
    ) {
        // The picker reports its choice as a display string, so both source labels are passed to
        // the handler along with the pending source and warning flag states. Remembering the
        // lambda keyed on the labels, rState and vm gives SegmentedButton the same callback
        // instance across recompositions until one of those keys changes.
        SegmentedButton(
            options = audioSources,
            selected = selectedAudioSourceDisplay,
            onSelected = remember(audioSourceMic, audioSourceSys, rState, vm) {
                { selected: String ->
                    onAudioSourceSelected(
                        audioSourceMic = audioSourceMic,
                        audioSourceSys = audioSourceSys,
                        vm = vm,
                        rState = rState,
                        pendingAudioSource = pendingAudioSource,
                        showAudioWarning = showAudioWarning,
                        selected = selected,
                    )
                }
            },
        )
        // Mic capture hint, shown when microphone audio will be recorded (mic or both).
        if (recordStateOf(rState).audioSource == ai.garvozo.feature.record.viewmodel.AudioSource.Mic ||
            recordStateOf(rState).audioSource == ai.garvozo.feature.record.viewmodel.AudioSource.Both
        ) {
            Spacer(Modifier.height(Dimens.spacing_s))
            // Because the tooltip state and scope are remembered inside the conditional, they are
            // created when the hint appears and discarded when the source switches to system only.
            val micHintTooltipState = rememberTooltipState()
            val scope = rememberCoroutineScope()
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text(stringResource(Res.string.record_mic_hint_tooltip)) } },
                state = micHintTooltipState,
            ) {
                // In Material 3, TooltipState.show is a suspend function, so the content receives
                // a composition-scoped coroutine scope along with the state it controls.
                micHintTooltipContent(scope, micHintTooltipState)
            }
        }
        // Microphone device: only meaningful for mic / both.
        if (recordStateOf(rState).audioSource == ai.garvozo.feature.record.viewmodel.AudioSource.Mic ||
            recordStateOf(rState).audioSource == ai.garvozo.feature.record.viewmodel.AudioSource.Both
        ) {
            Spacer(Modifier.height(Dimens.spacing_s))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the dropdown fill the row's leftover width, which keeps the play
                // button at its natural size on the right.
                Box(modifier = Modifier.weight(1f)) {
                    val micLabel = stringResource(Res.string.record_dropdown_mic_label)
                    val devices = recordStateOf(rState).availableMicrophones
                    // If no device matches the stored id, for example when that id is null or the
                    // device is gone, the first device is shown instead. If the list is empty,
                    // nothing is selected.
                    val selectedDevice = devices.find { it.id == recordStateOf(rState).selectedMicDeviceId }
                        ?: devices.firstOrNull()
                    // onSelect is keyed on vm only. optionLabel is keyed on defaultSourceLabel, so
                    // option labels are rebuilt when that label text changes.
                    LabelledDropdown(
                        label = micLabel,
                        options = devices,
                        selected = selectedDevice,
                        onSelect = remember(vm) {
                            { device: AudioDevice -> onMicDeviceSelected(vm, device) }
                        },
                        optionLabel = remember(defaultSourceLabel) {
                            { device: AudioDevice -> micDeviceLabel(defaultSourceLabel, device) }
                        },
                    )
                }
                Spacer(Modifier.width(Dimens.spacing_s))
                // The button only calls the caller's lambda, so whether and how a mic test dialog
                // appears is decided outside this composable.
                IconButton(onClick = onShowMicTestDialog) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                }
            }
        }
        // System device: only meaningful for system / both.
        if (recordStateOf(rState).audioSource == ai.garvozo.feature.record.viewmodel.AudioSource.System ||
            recordStateOf(rState).audioSource == ai.garvozo.feature.record.viewmodel.AudioSource.Both
        ) {
            Spacer(Modifier.height(Dimens.spacing_s))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    // This mirrors the microphone row but reads the system device list and
                    // selection from the same state snapshot path.
                    val sysLabel = stringResource(Res.string.record_dropdown_sys_label)
                    val devices = recordStateOf(rState).availableSystemDevices
                    // Uses the same fallback as the microphone row: an unmatched or missing system
                    // device id shows the first device, and an empty list shows no selection.
                    val selectedDevice = devices.find { it.id == recordStateOf(rState).selectedSystemDeviceId }
                        ?: devices.firstOrNull()
                    LabelledDropdown(
                        label = sysLabel,
                        options = devices,
                        selected = selectedDevice,
                        onSelect = remember(vm) {
                            { device: AudioDevice -> onSystemDeviceSelected(vm, device) }
                        },
                        optionLabel = remember(defaultSourceLabel) {
                            { device: AudioDevice -> systemDeviceLabel(defaultSourceLabel, device) }
                        },
                    )
                }
                Spacer(Modifier.width(Dimens.spacing_s))
                // The system row's play button likewise only calls onShowSystemTestDialog, which
                // the caller provides.
                IconButton(onClick = onShowSystemTestDialog) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                }
            }
        }
    }

}
