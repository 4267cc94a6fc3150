package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioDevice
import ai.garvozo.feature.keywords.data.KeywordListDto
import ai.garvozo.feature.keywords.viewmodel.KeywordListsState
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.quota_bar_credits_label
import garvozo.composeapp.generated.resources.quota_bar_credits_unlimited
import garvozo.composeapp.generated.resources.quota_bar_tooltip_batch
import garvozo.composeapp.generated.resources.quota_bar_tooltip_docs
import garvozo.composeapp.generated.resources.quota_bar_tooltip_header
import garvozo.composeapp.generated.resources.quota_bar_tooltip_realtime
import garvozo.composeapp.generated.resources.snackbar_consent_denied
import org.jetbrains.compose.resources.stringResource

/**
 * Top bar showing the user's credits.
 */
@Composable
private fun QuotaBar(rState: RecordState, modifier: Modifier = Modifier) {
    UnifiedCreditsBar(rState, modifier)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UnifiedCreditsBar(rState: RecordState, modifier: Modifier = Modifier) {
    // Missing credit values are treated as 0, which sends progress to the 1f fallback.
    val available = rState.creditsAvailable ?: 0
    val limit = rState.creditsLimit ?: 0
    val isUnlimited = rState.isUnlimitedCredits
    // Progress is computed only when there is a positive limit and credits are not unlimited;
    // otherwise it is 1f, which avoids dividing by zero and keeps the primary colour. For example,
    // 30 of 200 gives 0.15 and the error colour, 80 of 200 gives 0.4 and tertiary, and 250 of 200
    // is clamped to 1.
    val progress = if (limit > 0 && !isUnlimited) {
        available.toFloat().div(limit.toFloat()).coerceIn(0f, 1f)
    } else 1f
    val color = when {
        isUnlimited -> MaterialTheme.colorScheme.primary
        progress < 0.25f -> MaterialTheme.colorScheme.error
        progress < 0.5f -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.primary
    }
    val creditsLabel = stringResource(Res.string.quota_bar_credits_label)
    val unlimitedLabel = stringResource(Res.string.quota_bar_credits_unlimited)
    // Coloured label + tooltip explaining credits.
    val tooltipHeader = stringResource(Res.string.quota_bar_tooltip_header)
    // Missing estimates are shown as 0 rather than leaving the format argument empty.
    val tooltipRealtime = stringResource(Res.string.quota_bar_tooltip_realtime, rState.streamEstimateMinutes ?: 0)
    val tooltipBatch = stringResource(Res.string.quota_bar_tooltip_batch, rState.batchEstimateMinutes ?: 0)
    val tooltipDocs = stringResource(Res.string.quota_bar_tooltip_docs, rState.docsEstimateRemaining ?: 0)

    Surface(
        modifier = modifier.fillMaxWidth().height(48.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = Dimens.spacing_m_minus),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s)
            ) {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = {
                        PlainTooltip {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(tooltipHeader, fontWeight = FontWeight.SemiBold)
                                Text(tooltipRealtime)
                                Text(tooltipBatch)
                                Text(tooltipDocs)
                            }
                        }
                    },
                    state = rememberTooltipState()
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = creditsLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = color,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = if (isUnlimited) unlimitedLabel else "$available",
                            style = MaterialTheme.typography.titleMedium,
                            color = color,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

private fun audioWarningConfirmed(
    vm: RecordViewModel,
    showAudioWarning: MutableState<Boolean>,
    dialogCheckbox: MutableState<Boolean>,
    rState: State<RecordState>,
    pendingAudioSource: MutableState<AudioSource?>,
) {
    showAudioWarning.value = false
    // The preference is dispatched only when the checkbox differs from the stored value, so
    // confirming without changing it sends no intent.
    if (dialogCheckbox.value != rState.value.dontShowAudioWarning) {
        vm.dispatch(RecordIntent.SetDontShowAudioWarning(dialogCheckbox.value))
    }
    // The pending source is dispatched before it is cleared; clearing first would lose it.
    // Clearing afterwards keeps a later confirmation from applying the same source again.
    pendingAudioSource.value?.let { vm.dispatch(RecordIntent.SetAudioSource(it)) }
    pendingAudioSource.value = null
}

private fun dialogCheckboxChanged(dialogCheckbox: MutableState<Boolean>, checked: Boolean) {
    dialogCheckbox.value = checked
}

private fun consentDenied(
    vm: RecordViewModel,
    showConsentDialog: MutableState<Boolean>,
    pendingStartKeywords: MutableState<List<String>?>,
) {
    showConsentDialog.value = false
    // Dropping the pending keywords means no recording can start from this request.
    pendingStartKeywords.value = null
    vm.dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.snackbar_consent_denied)))
}

private fun consentConfirmed(
    vm: RecordViewModel,
    showConsentDialog: MutableState<Boolean>,
    consentCheckbox: MutableState<Boolean>,
    rState: State<RecordState>,
    pendingStartKeywords: MutableState<List<String>?>,
) {
    showConsentDialog.value = false
    if (consentCheckbox.value != rState.value.recordingConsentDontAskAgain) {
        vm.dispatch(RecordIntent.SetRecordingConsentDontAskAgain(consentCheckbox.value))
    }
    // A recording starts only if keywords were held back when the dialog opened. A null value
    // starts nothing, but the dialog still closes and the preference is still saved.
    pendingStartKeywords.value?.let { vm.dispatch(RecordIntent.Start(it)) }
    pendingStartKeywords.value = null
}

private fun consentCheckboxChanged(consentCheckbox: MutableState<Boolean>, checked: Boolean) {
    consentCheckbox.value = checked
}

@Composable
private fun KeywordListItem(list: KeywordListDto, isSelected: Boolean) {
    Text(
        text = list.name,
        modifier = Modifier.padding(Dimens.spacing_s_plus),
        style = MaterialTheme.typography.bodyMedium,
        color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
    )
}

private fun keywordSearchConfirmed(
    vm: RecordViewModel,
    dndDialogCheckbox: MutableState<Boolean>,
    rState: State<RecordState>,
    pendingKeywordSearch: MutableState<Boolean?>,
    keywordsVm: KeywordListsViewModel,
    kState: State<KeywordListsState>,
    showMacDndWarning: MutableState<Boolean>,
) {
    // The Do Not Disturb preference is saved even when no keyword search toggle is pending.
    if (dndDialogCheckbox.value != rState.value.dontShowMacDndWarning) {
        vm.dispatch(RecordIntent.SetDontShowMacDndWarning(dndDialogCheckbox.value))
    }
    pendingKeywordSearch.value?.let { checked ->
        // Enabling search without any keyword lists goes through the keyword lists flow first.
        if (checked && kState.value.lists.isEmpty()) {
            keywordsVm.onToggleKeywordSearchRequest(true)
        } else {
            vm.dispatch(RecordIntent.ToggleKeywordSearch(checked))
        }
    }
    // The pending toggle is cleared and the dialog hidden on every path, including the keyword
    // lists redirect.
    pendingKeywordSearch.value = null
    showMacDndWarning.value = false
}

/**
 * Radial glow fading from the accent colour to transparent.
 */
private fun DrawScope.drawGradientGlow(gradientColor: Color) {
    val center = this.center
    // The radius is 0.7 of the shorter side, more than half, so the glow reaches past the shorter
    // edges. For example, a 400 by 300 area gives a radius of 210 against a half height of 150.
    val radius = size.minDimension * 0.7f
    val gradient = Brush.radialGradient(
        colors = listOf(gradientColor, Color.Transparent),
    )
    drawCircle(brush = gradient, radius = radius, center = center)
}

private fun audioSourceSelected(
    audioSourceMic: String,
    audioSourceSys: String,
    vm: RecordViewModel,
    rState: State<RecordState>,
    pendingAudioSource: MutableState<AudioSource?>,
    showAudioWarning: MutableState<Boolean>,
    sel: String,
) {
    // Any selection that matches neither label, including an unexpected string, maps to Both.
    val src = when (sel) {
        audioSourceMic -> AudioSource.Mic
        audioSourceSys -> AudioSource.System
        else -> AudioSource.Both
    }
    // Only sources that include the microphone go through the warning while it is not suppressed.
    // System audio is applied at once, and a Mic or Both choice waits in pendingAudioSource until
    // the dialog is confirmed.
    if ((src === AudioSource.Mic || src === AudioSource.Both) && !rState.value.dontShowAudioWarning) {
        pendingAudioSource.value = src
        showAudioWarning.value = true
    } else {
        vm.dispatch(RecordIntent.SetAudioSource(src))
    }
}

private fun micDeviceSelected(vm: RecordViewModel, device: AudioDevice) {
    vm.dispatch(RecordIntent.SetMicDevice(device.id))
}

/**
 * A device whose id is "default" shows the supplied label instead of its own name.
 */
private fun micDeviceLabel(defaultSourceLabel: String, it: AudioDevice) =
    if (it.id == "default") defaultSourceLabel else it.name

private fun systemDeviceSelected(vm: RecordViewModel, device: AudioDevice) {
    vm.dispatch(RecordIntent.SetSystemDevice(device.id))
}

private fun systemDeviceLabel(defaultSourceLabel: String, it: AudioDevice) =
    if (it.id == "default") defaultSourceLabel else it.name
