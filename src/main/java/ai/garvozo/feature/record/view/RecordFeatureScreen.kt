/*
 * Draws the recording screen from the state flows of two view models and turns user actions into
 * RecordIntent dispatches or keyword-list selections. Before recording it shows the audio source
 * bar, the Local/Cloud switch, the start button and the summary and realtime cards. While
 * recording it hands the State holder to RecordingContent, which draws the timer, level meters and
 * stop button. Three confirmation dialogs (audio source warning, recording consent, macOS Do Not
 * Disturb) follow one pattern: the action is stashed in a pending variable, the dialog opens, and
 * only its confirm path performs the action and saves the "don't show again" choice. Small helpers
 * format millisecond durations, map auto-finalize reason codes to messages and draw the credits
 * bar.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioDevice
import ai.garvozo.feature.keywords.data.KeywordListDto
import ai.garvozo.feature.keywords.viewmodel.KeywordListsState
import ai.garvozo.feature.record.viewmodel.RecordState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import garvozo.composeapp.generated.resources.label_keyword_search
import garvozo.composeapp.generated.resources.live_context_label
import garvozo.composeapp.generated.resources.quota_bar_credits_label
import garvozo.composeapp.generated.resources.quota_bar_credits_unlimited
import garvozo.composeapp.generated.resources.quota_bar_tooltip_batch
import garvozo.composeapp.generated.resources.quota_bar_tooltip_docs
import garvozo.composeapp.generated.resources.quota_bar_tooltip_header
import garvozo.composeapp.generated.resources.quota_bar_tooltip_realtime
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.feature.record.viewmodel.TranscriptionMode
import ai.garvozo.ui.components.BlockingLoadingEffect
import ai.garvozo.ui.components.CompactAudioSourceBar
import ai.garvozo.ui.components.FeatureCard
import ai.garvozo.ui.components.GarvozoAlertDialog
import ai.garvozo.ui.components.GarvozoDialogType
import ai.garvozo.ui.components.SegmentedButton
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.LocalExtendedTypography

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_close
import garvozo.composeapp.generated.resources.action_continue
import garvozo.composeapp.generated.resources.audio_source_both
import garvozo.composeapp.generated.resources.audio_source_default
import garvozo.composeapp.generated.resources.audio_source_microphone
import garvozo.composeapp.generated.resources.audio_source_system
import garvozo.composeapp.generated.resources.cd_start_recording
import garvozo.composeapp.generated.resources.cd_stop_recording
import garvozo.composeapp.generated.resources.consent_dialog_cancel
import garvozo.composeapp.generated.resources.consent_dialog_confirm
import garvozo.composeapp.generated.resources.consent_dialog_message
import garvozo.composeapp.generated.resources.consent_dialog_title
import garvozo.composeapp.generated.resources.keyword_list_dialog_title
import garvozo.composeapp.generated.resources.keywords_no_list_selected
import garvozo.composeapp.generated.resources.keywords_start_search
import garvozo.composeapp.generated.resources.label_generate_summary
import garvozo.composeapp.generated.resources.label_realtime_transcription
import garvozo.composeapp.generated.resources.mac_dnd_dont_show_again
import garvozo.composeapp.generated.resources.mac_dnd_open_settings
import garvozo.composeapp.generated.resources.mac_dnd_warning_message
import garvozo.composeapp.generated.resources.mac_dnd_warning_title
import garvozo.composeapp.generated.resources.premium_required_realtime
import garvozo.composeapp.generated.resources.premium_required_summary
import garvozo.composeapp.generated.resources.snackbar_consent_denied
import garvozo.composeapp.generated.resources.reason_requires_cloud_mode
import garvozo.composeapp.generated.resources.record_auto_finalized_reason_max_duration
import garvozo.composeapp.generated.resources.record_auto_finalized_reason_quota
import garvozo.composeapp.generated.resources.record_auto_finalized_reason_size
import garvozo.composeapp.generated.resources.record_auto_finalized_reason_unknown
import garvozo.composeapp.generated.resources.record_summary_description
import garvozo.composeapp.generated.resources.record_test_microphone
import garvozo.composeapp.generated.resources.record_test_system
import garvozo.composeapp.generated.resources.record_title
import garvozo.composeapp.generated.resources.record_warning_audio_msg
import garvozo.composeapp.generated.resources.record_warning_audio_title
import garvozo.composeapp.generated.resources.transcription_mode_cloud
import garvozo.composeapp.generated.resources.transcription_mode_local
import garvozo.composeapp.generated.resources.transcription_not_available_for_mic

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Recording screen.
 *
 * Reads state from [RecordViewModel] and forwards user actions as [RecordIntent]s.
 */
@Composable
@Suppress("CyclomaticComplexMethod")
fun RecordFeatureScreen(
    recordViewModel: RecordViewModel,
    keywordListsViewModel: KeywordListsViewModel,
    onShowSystemTestDialog: () -> Unit,
    onShowMicTestDialog: () -> Unit,
) {
    val vm = recordViewModel
    val keywordsVm = keywordListsViewModel
    // The State holder is kept next to the delegated value because RecordingContent takes the
    // holder itself and reads it during its own composition.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder

    // Blocks the UI while the recording is being finalized.
    BlockingLoadingEffect(state.isStopping)

    // Labels are resolved once per composition and serve two purposes: they are the
    // SegmentedButton items, and a tapped label is mapped back to an AudioSource, so a selection
    // is identified by its localized text.
    val audioSourceBoth = stringResource(Res.string.audio_source_both)
    val audioSourceMicrophone = stringResource(Res.string.audio_source_microphone)
    val audioSourceSystem = stringResource(Res.string.audio_source_system)
    // Order is locked: System first, then Microphone, then Both.
    val audioSources =
        listOf(
            audioSourceSystem,
            audioSourceMicrophone,
            audioSourceBoth,
        )
    // Keyword lists feed three places: the keywords sent with Start, the list name on the realtime
    // card and the list picker dialog.
    val keywordsState by keywordsVm.state.collectAsState()

    // Also passed as the segmented button's selectedItem, so the highlighted segment always
    // follows the view model's source rather than the last tap.
    val audioSourceStatusText =
        when (state.audioSource) {
            AudioSource.Both -> audioSourceBoth
            AudioSource.Mic -> audioSourceMicrophone
            AudioSource.System -> audioSourceSystem
        }
    // Icon per source: headset for Both, mic for Mic, speaker for System. It is reused in the
    // recording status row and in the audio source bar.
    val audioSourceIcon =
        when (state.audioSource) {
            AudioSource.Both -> Icons.Default.Headset
            AudioSource.Mic -> Icons.Default.Mic
            AudioSource.System -> Icons.AutoMirrored.Filled.VolumeUp
        }
    // Localized label for the OS default device (the entry with `id == "default"`).
    val defaultSourceName = stringResource(Res.string.audio_source_default)
    // Each branch finds the device whose id equals the selected id. The localized default label is
    // shown when that device's id is "default", when its name is null, or when no device matches,
    // for example while the list is still empty. In Both mode the two names are joined: a mic
    // named "USB Mic" and no matching system device gives "USB Mic + " followed by the default
    // label.
    val statusDetail =
        when (state.audioSource) {
            AudioSource.Mic -> {
                val deviceName =
                    state.availableMicrophones
                        .firstOrNull { it.id == state.selectedMicDeviceId }
                        ?.let { if (it.id == "default") defaultSourceName else it.name }
                        ?: defaultSourceName
                deviceName
            }
            AudioSource.System -> {
                val deviceName =
                    state.availableSystemDevices
                        .firstOrNull { it.id == state.selectedSystemDeviceId }
                        ?.let { if (it.id == "default") defaultSourceName else it.name }
                        ?: defaultSourceName
                deviceName
            }
            AudioSource.Both -> {
                val micName =
                    state.availableMicrophones
                        .firstOrNull { it.id == state.selectedMicDeviceId }
                        ?.let { if (it.id == "default") defaultSourceName else it.name }
                        ?: defaultSourceName
                val sysName =
                    state.availableSystemDevices
                        .firstOrNull { it.id == state.selectedSystemDeviceId }
                        ?.let { if (it.id == "default") defaultSourceName else it.name }
                        ?: defaultSourceName
                "$micName + $sysName"
            }
        }

    // Choosing Mic or Both stores the choice here and opens the warning. Nothing reaches the view
    // model until the dialog is confirmed.
    var showAudioWarning by remember { mutableStateOf(false) }
    var pendingAudioSource by remember { mutableStateOf<AudioSource?>(null) }
    // Local checkbox state so the user actually sees their toggle tick. Reset to the persisted
    // value each time the dialog opens (LaunchedEffect below).
    var dontShowAudioWarning by remember { mutableStateOf(false) }

    // Recording consent state. `pendingStartKeywords` holds the keywords of the start request
    // that is waiting for the user's consent.
    var showConsentDialog by remember { mutableStateOf(false) }
    var pendingStartKeywords by remember { mutableStateOf<List<String>?>(null) }
    // Checkbox copy for the consent dialog. It is loaded from the saved flag each time the dialog
    // opens and written back only on confirm.
    var consentDontAskAgain by remember { mutableStateOf(false) }

    // macOS DND warning dialog state.
    var showMacDndWarning by remember { mutableStateOf(false) }
    var pendingKeywordSearch by remember { mutableStateOf<String?>(null) } // keyword search pending confirmation
    // Checkbox copy for the DND dialog, compared with the saved value on Continue so that an
    // unchanged choice is not re-sent.
    var dndDontShowAgain by remember { mutableStateOf(false) }

    // Read from state on every composition and used only to decide whether starting keyword search
    // must pass through the DND dialog.
    val isMac = state.isSystemMac

    // Whether the audio source bar is expanded.
    var isExpanded by remember { mutableStateOf(false) }

    // Dialog for choosing the active keyword list, opened from the realtime card.
    var showKeywordListDialog by remember { mutableStateOf(false) }

    // Sync dialog checkbox state with the persisted setting whenever a dialog opens.
    LaunchedEffect(showAudioWarning) {
        // Keyed on the flag, so the copy runs only when the flag flips. Testing for true skips the
        // closing flip, and reopening discards a tick the user left unconfirmed last time.
        if (showAudioWarning) {
            dontShowAudioWarning = state.dontShowAudioWarning
        }
    }
    LaunchedEffect(showMacDndWarning) {
        if (showMacDndWarning) {
            dndDontShowAgain = state.dontShowMacDndWarning
        }
    }
    LaunchedEffect(showConsentDialog) {
        if (showConsentDialog) {
            consentDontAskAgain = state.recordingConsentDontAskAgain
        }
    }

    if (showAudioWarning) {
        // Confirm applies the stashed source, if any, and dispatches SetDontShowAudioWarning only
        // when the box is ticked. Dismiss drops the stashed source without dispatching anything,
        // so the previous source stays.
        GarvozoAlertDialog(
            title = stringResource(Res.string.record_warning_audio_title),
            message = stringResource(Res.string.record_warning_audio_msg),
            type = GarvozoDialogType.Warning,
            onDismiss = {
                showAudioWarning = false
                pendingAudioSource = null
            },
            onConfirm = {
                pendingAudioSource?.let { vm.dispatch(RecordIntent.SetAudioSource(it)) }
                if (dontShowAudioWarning) {
                    vm.dispatch(RecordIntent.SetDontShowAudioWarning(true))
                }
                showAudioWarning = false
                pendingAudioSource = null
            },
            showDontShowAgain = true,
            dontShowAgainChecked = dontShowAudioWarning,
            onDontShowAgainChange = { dontShowAudioWarning = it },
        )
    }

    // Recording consent dialog, shown before starting when consent hasn't been remembered.
    if (showConsentDialog) {
        // Cancelling tells why nothing starts and drops the stashed keywords. The recording is not
        // started.
        GarvozoAlertDialog(
            title = stringResource(Res.string.consent_dialog_title),
            message = stringResource(Res.string.consent_dialog_message),
            type = GarvozoDialogType.Warning,
            onDismiss = {
                showConsentDialog = false
                pendingStartKeywords = null
                vm.dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.snackbar_consent_denied)))
            },
            onConfirm = {
                showConsentDialog = false
                if (consentDontAskAgain != state.recordingConsentDontAskAgain) {
                    // The preference is written only when the tick differs from the stored value.
                    // Start then uses the stashed keywords, with orEmpty turning a null stash into
                    // an empty list.
                    vm.dispatch(RecordIntent.SetRecordingConsentDontAskAgain(consentDontAskAgain))
                }
                vm.dispatch(RecordIntent.Start(pendingStartKeywords.orEmpty()))
                pendingStartKeywords = null
            },
            showDontShowAgain = true,
            dontShowAgainChecked = consentDontAskAgain,
            onDontShowAgainChange = { consentDontAskAgain = it },
            confirmText = stringResource(Res.string.consent_dialog_confirm),
            dismissText = stringResource(Res.string.consent_dialog_cancel),
        )
    }

    // Keyword list selector dialog. Selecting a list saves it immediately via
    // `keywordsVm.setSelectedList(id)`.
    if (showKeywordListDialog && keywordsState.lists.isNotEmpty()) {
        // The dialog is hidden while there are no lists, even if the flag is set. Close only hides
        // it, because choosing a row already saved the selection.
        AlertDialog(
            onDismissRequest = { showKeywordListDialog = false },
            confirmButton = {
                TextButton(onClick = { showKeywordListDialog = false }) {
                    Text(text = stringResource(Res.string.action_close))
                }
            },
            title = { Text(text = stringResource(Res.string.keyword_list_dialog_title)) },
            text = {
                Column {
                    // The whole row is clickable and the RadioButton has a null onClick, so every
                    // tap goes to the row. The row saves the list through keywordsVm and closes
                    // the dialog in one step.
                    keywordsState.lists.forEach { list ->
                        Row(
                            modifier =
                                Modifier.fillMaxWidth().clickable {
                                    keywordsVm.setSelectedList(list.id)
                                    showKeywordListDialog = false
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Marked when its id equals the saved selection. No row is marked if
                            // selectedListId matches none of the lists.
                            RadioButton(
                                selected = list.id == keywordsState.selectedListId,
                                onClick = null,
                            )
                            Spacer(Modifier.width(Dimens.spacing_s))
                            Text(text = list.name)
                        }
                    }
                }
            },
        )
    }

    // macOS DND requirement warning dialog
    if (showMacDndWarning) {
        // Dismissing drops the pending search without enabling it. Only Continue starts keyword
        // search.
        AlertDialog(
            onDismissRequest = {
                showMacDndWarning = false
                pendingKeywordSearch = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (dndDontShowAgain != state.dontShowMacDndWarning) {
                            // Saves the checkbox only when it differs from the stored value. Then,
                            // if a search was waiting, it selects that list and enables keyword
                            // search in that order, the same two steps the realtime card performs
                            // directly.
                            vm.dispatch(RecordIntent.SetDontShowMacDndWarning(dndDontShowAgain))
                        }
                        pendingKeywordSearch?.let { listId ->
                            keywordsVm.setSelectedList(listId)
                            vm.dispatch(RecordIntent.ToggleKeywordSearch(true))
                        }
                        pendingKeywordSearch = null
                        showMacDndWarning = false
                    },
                ) {
                    Text(text = stringResource(Res.string.action_continue))
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.dispatch(RecordIntent.OpenMacSettings) }) {
                    // Open Settings only dispatches OpenMacSettings. The dialog and the pending
                    // search stay in place, so Continue still works afterwards.
                    Text(text = stringResource(Res.string.mac_dnd_open_settings))
                }
            },
            icon = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
            title = { Text(text = stringResource(Res.string.mac_dnd_warning_title)) },
            text = {
                Column {
                    Text(text = stringResource(Res.string.mac_dnd_warning_message))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = dndDontShowAgain,
                            onCheckedChange = { dndDontShowAgain = it },
                        )
                        Text(text = stringResource(Res.string.mac_dnd_dont_show_again))
                    }
                }
            },
        )
    }

    // The root column switches on isRecording between the live recording layout and the set-up
    // layout. Both end with the credits bar, which appears only after the account is loaded.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (state.isRecording) {
            // ── RECORDING MODE ──
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spacing_m),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                // Status row showing the source icon, source label and device names worked out
                // above. The source cannot be changed while recording.
                Row(
                    modifier = Modifier.padding(Dimens.spacing_m),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                ) {
                    Icon(
                        imageVector = audioSourceIcon,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Column {
                        Text(
                            text = audioSourceStatusText,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = statusDetail,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // Timer, level bars, stop control and the live-transcript link
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // BoxWithConstraints is weighted to take the height left over, which gives
                // RecordingContent a maxHeight. The holder, not the value, is passed so
                // RecordingContent reads the state itself.
                RecordingContent(vm, stateHolder)
            }

            // QuotaBar siempre visible (también en recording)
            if (state.isAccountLoaded) {
                QuotaBar(state)
            }
        } else {
            // ── PRE-RECORDING MODE: Big Record Button ──
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Gradiente radial sutil en top-left
                val gradientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
                // Radial tint centred on the top-left corner at 7% primary alpha, fading to
                // transparent at 55% of the width. On a box 1000 px wide it vanishes 550 px from
                // the corner.
                Canvas(Modifier.fillMaxSize()) {
                    drawRect(
                        Brush.radialGradient(
                            listOf(gradientColor, Color.Transparent),
                            center = Offset(0f, 0f),
                            radius = size.width * 0.55f,
                        ),
                    )
                }

                // The set-up content scrolls inside the weighted box, so on short windows the
                // cards stay reachable while the credits bar below keeps its place.
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = Dimens.spacing_xxl),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(Dimens.spacing_l))

                    // ── Auto-finalized banner (dismissable card) ──
                    if (state.autoFinalizedReason != null) {
                        // A missing duration is shown as 0 seconds. The reason code goes through
                        // autoFinalizedreasonRes, so an unrecognised code still gets the generic
                        // message.
                        AutoFinalizedBanner(
                            durationSeconds = state.autoFinalizedDurationSeconds ?: 0L,
                            reason = autoFinalizedreasonRes(state.autoFinalizedReason.orEmpty()),
                            onDismiss = {
                                vm.dispatch(RecordIntent.DismissAutoFinalizedBanner)
                            },
                        )
                        Spacer(Modifier.height(Dimens.spacing_s))
                    }

                    // ── Audio source bar (source + devices) ──
                    CompactAudioSourceBar(
                        audioSourceStatusText,
                        audioSourceIcon,
                        statusDetail,
                        isExpanded,
                        { isExpanded = !isExpanded },
                    ) {
                        // Matched by label text: the microphone and system labels map to their
                        // sources, and any other label maps to Both. Picking Mic or Both while the
                        // warning is not suppressed stashes the choice and opens the warning.
                        // System, or any choice once the warning is suppressed, is dispatched at
                        // once.
                        SegmentedButton(
                            items = audioSources,
                            selectedItem = audioSourceStatusText,
                            onItemSelected = { label ->
                                val newSource =
                                    when (label) {
                                        audioSourceMicrophone -> AudioSource.Mic
                                        audioSourceSystem -> AudioSource.System
                                        else -> AudioSource.Both
                                    }
                                if (newSource != AudioSource.System && !state.dontShowAudioWarning) {
                                    pendingAudioSource = newSource
                                    showAudioWarning = true
                                } else {
                                    vm.dispatch(RecordIntent.SetAudioSource(newSource))
                                }
                            },
                        )
                        Spacer(Modifier.height(Dimens.spacing_s))
                        // The microphone list appears for Mic and Both, and the system device list
                        // for System and Both. Each entry dispatches its device id. An id of
                        // "default" or a null name shows the localized default label.
                        if (state.audioSource != AudioSource.System) {
                            state.availableMicrophones.forEach { device ->
                                TextButton(onClick = { vm.dispatch(RecordIntent.SetMicDevice(device.id)) }) {
                                    Text(
                                        text =
                                            if (device.id == "default") {
                                                defaultSourceName
                                            } else {
                                                device.name ?: defaultSourceName
                                            },
                                    )
                                }
                            }
                            // Test buttons call back to the caller, which owns the test dialogs.
                            // This screen keeps no state for them.
                            TextButton(onClick = onShowMicTestDialog) {
                                Text(text = stringResource(Res.string.record_test_microphone))
                            }
                        }
                        if (state.audioSource != AudioSource.Mic) {
                            state.availableSystemDevices.forEach { device ->
                                TextButton(onClick = { vm.dispatch(RecordIntent.SetSystemDevice(device.id)) }) {
                                    Text(
                                        text =
                                            if (device.id == "default") {
                                                defaultSourceName
                                            } else {
                                                device.name ?: defaultSourceName
                                            },
                                    )
                                }
                            }
                            TextButton(onClick = onShowSystemTestDialog) {
                                Text(text = stringResource(Res.string.record_test_system))
                            }
                        }
                    }
                    Spacer(Modifier.height(Dimens.spacing_l))

                    // ── Segmented Mode Button (Local / Cloud) ──
                    val localLabel = stringResource(Res.string.transcription_mode_local)
                    val cloudLabel = stringResource(Res.string.transcription_mode_cloud)
                    val modeItems = listOf(localLabel, cloudLabel)
                    // Any mode other than Local shows the Cloud label as selected.
                    val currentMode = if (state.transcriptionMode == TranscriptionMode.Local) localLabel else cloudLabel

                    // On a free plan the Cloud segment is passed as locked. A tap on it still
                    // reaches onItemSelected, as the comment below describes.
                    val isLocked = !state.isPremium
                    // Any label other than the local one maps to Cloud. The view model decides
                    // whether to apply it: Cloud on a free plan is refused with a snackbar.
                    SegmentedButton(
                        items = modeItems,
                        selectedItem = currentMode,
                        onItemSelected = { newLabel ->
                            val newMode = if (newLabel == localLabel) TranscriptionMode.Local else TranscriptionMode.Cloud
                            vm.dispatch(RecordIntent.SetTranscriptionMode(newMode))
                        },
                        lockedItems = if (isLocked) setOf(cloudLabel) else emptySet(),
                    )
                    Spacer(Modifier.height(Dimens.spacing_xl))

                    Box(
                        modifier = Modifier.size(160.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Glow effect
                        val glowColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                        // The glow fills the 160 dp box with primary at half alpha in the centre
                        // and fades to zero at half the width, which is the box edge, behind the
                        // round button.
                        Canvas(Modifier.fillMaxSize()) {
                            drawRect(
                                Brush.radialGradient(
                                    listOf(glowColor, glowColor.copy(alpha = 0f)),
                                    center = center,
                                    radius = size.width * 0.5f,
                                ),
                            )
                        }
                        // Botón principal
                        Button(
                            onClick = {
                                // Realtime without remembered consent asks first; the dialog's
                                // confirm path starts the recording.
                                val keywords = keywordsState.lists
                                    .firstOrNull { it.id == keywordsState.selectedListId }
                                    ?.keywords?.map { it.value }.orEmpty()
                                if (state.realtimeEnabled && !state.recordingConsentDontAskAgain) {
                                    // Keywords are the values of the currently selected list. They
                                    // are empty when no list is selected or the list has none. The
                                    // same list is stashed for the consent dialog so that
                                    // confirming starts with exactly what was selected at the tap.
                                    pendingStartKeywords = keywords
                                    showConsentDialog = true
                                } else {
                                    vm.dispatch(RecordIntent.Start(keywords))
                                }
                            },
                            modifier = Modifier.size(Dimens.size_xxxl),
                            enabled = true,
                            shape = CircleShape,
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                                    disabledContentColor = Color.White.copy(alpha = 0.5f),
                                ),
                        ) {
                            // The label is the start-recording string shown in upper case with a
                            // fixed 12 sp bold style, independent of the theme typography.
                            Text(
                                text = stringResource(Res.string.cd_start_recording).uppercase(),
                                style =
                                    TextStyle(
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                    ),
                            )
                        }
                    }

                    // ── Timer ──
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The pre-recording timer formats the stored elapsed time, so 65 000 ms
                        // shows as 01:05.
                        Text(
                            text = formatDuration(state.elapsedMs),
                            style = LocalExtendedTypography.current.timerDisplay,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.height(Dimens.spacing_xxs))
                        Text(
                            text = stringResource(Res.string.cd_start_recording).uppercase(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            letterSpacing = 2.sp,
                        )
                    }
                    Spacer(Modifier.height(Dimens.spacing_xl))

                    // ── Feature cards: Generate Summary + Realtime Transcription ──
                    val isCloud = state.transcriptionMode != TranscriptionMode.Local
                    // isCloud is any mode other than Local. The card row uses IntrinsicSize.Max
                    // with fillMaxHeight, so both cards take the height of the taller one.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_l),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // ── Card Generate Summary ──
                        val summaryChecked = state.summaryEnabled
                        val summaryLocked = !state.isPremium
                        // Free users dispatch ClearSnackbar with the premium-summary message.
                        // Premium users flip summaryEnabled. The card is drawn locked whenever the
                        // plan is not premium.
                        FeatureCard(
                            icon = Icons.Default.AutoAwesome,
                            label = stringResource(Res.string.label_generate_summary),
                            isActive = summaryChecked,
                            onClick = {
                                // A free user gets an upgrade message instead of toggling summary.
                                if (!state.isPremium) {
                                    vm.dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.premium_required_summary)))
                                } else {
                                    vm.dispatch(RecordIntent.ToggleSummary(!state.summaryEnabled))
                                }
                            },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            isLocked = summaryLocked,
                            description = stringResource(Res.string.record_summary_description),
                        )

                        // ── Card Realtime Transcription ──
                        val realtimeChecked = state.realtimeEnabled && isCloud
                        // The card is shown active only in cloud mode, so a realtimeEnabled left
                        // true after switching to Local appears off. It is locked when the plan is
                        // not premium or the mode is not cloud.
                        val realtimeLocked = !state.isPremium || !isCloud

                        FeatureCard(
                            icon = Icons.Default.GraphicEq,
                            label = stringResource(Res.string.label_realtime_transcription),
                            isActive = realtimeChecked,
                            onClick = {
                                when {
                                    // Checks run in order and the first failing rule picks the
                                    // message. A free user in Local mode gets the cloud-mode
                                    // message, not the premium one. A premium cloud user with
                                    // source Mic gets the mic message. Only when every check
                                    // passes is realtime toggled.
                                    !isCloud -> {
                                        vm.dispatch(
                                            RecordIntent.ClearSnackbar(
                                                SnackbarMessage.Res(Res.string.reason_requires_cloud_mode),
                                            ),
                                        )
                                    }
                                    !state.isPremium -> {
                                        vm.dispatch(
                                            RecordIntent.ClearSnackbar(
                                                SnackbarMessage.Res(Res.string.premium_required_realtime),
                                            ),
                                        )
                                    }
                                    state.audioSource == AudioSource.Mic -> {
                                        vm.dispatch(
                                            RecordIntent.ClearSnackbar(
                                                SnackbarMessage.Res(Res.string.transcription_not_available_for_mic),
                                            ),
                                        )
                                    }
                                    else -> {
                                        vm.dispatch(
                                            RecordIntent.ToggleRealtime(
                                                !state.realtimeEnabled,
                                            ),
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            isLocked = realtimeLocked,
                        ) {
                            // Realtime card body: show keywords only when realtime is active
                            if (isCloud && state.realtimeEnabled) {
                                // The card body appears only with cloud mode and realtime on. The
                                // list button is disabled when there are no lists and shows the
                                // selected list's name or the no-list text.
                                val selectedList =
                                    keywordsState.lists.firstOrNull { it.id == keywordsState.selectedListId }
                                TextButton(
                                    onClick = { showKeywordListDialog = true },
                                    enabled = keywordsState.lists.isNotEmpty(),
                                ) {
                                    Text(
                                        text = selectedList?.name
                                            ?: stringResource(Res.string.keywords_no_list_selected),
                                    )
                                }
                                // Start search is offered only when a list is selected. On macOS
                                // with the DND warning not suppressed, the list id is stashed and
                                // the DND dialog opens. Otherwise the list is saved and keyword
                                // search is enabled right away.
                                if (selectedList != null) {
                                    TextButton(
                                        onClick = {
                                            // macOS needs Do Not Disturb confirmation before searching.
                                            if (isMac && !state.dontShowMacDndWarning) {
                                                pendingKeywordSearch = selectedList.id
                                                showMacDndWarning = true
                                            } else {
                                                keywordsVm.setSelectedList(selectedList.id)
                                                vm.dispatch(RecordIntent.ToggleKeywordSearch(true))
                                            }
                                        },
                                    ) {
                                        Text(text = stringResource(Res.string.keywords_start_search))
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(Dimens.spacing_l))
                }
            }

            // QuotaBar siempre visible (también antes de recording)
            if (state.isAccountLoaded) {
                QuotaBar(state)
            }
        }
    }
}

// Timer text: h:mm:ss once past the hour, mm:ss otherwise.
private fun formatDuration(elapsedMs: Long): String {
    // Splits the milliseconds with remainder arithmetic. For 3 725 000 ms this gives 1 hour; the
    // remaining 125 000 ms give 2 minutes; the remaining 5 000 ms give 5 seconds; the result
    // prints as 1:02:05. Hours are not padded or capped, so 100 hours prints as 100:00:00.
    val hours = elapsedMs / MILLIS_PER_HOUR
    val minutes = (elapsedMs % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE
    val seconds = (elapsedMs % MILLIS_PER_MINUTE) / MILLIS_PER_SECOND
    val mm = minutes.toString().padStart(2, '0')
    val ss = seconds.toString().padStart(2, '0')
    return if (hours > 0) "$hours:$mm:$ss" else "$mm:$ss"
}

/**
 * Brief duration string for the pill. Hours-prefixed when the recording crosses 1h;
 * otherwise mm:ss.
 */
private fun formatBriefDuration(elapsedMs: Long): String {
    // Works in whole seconds truncated by integer division, so 59 999 ms shows 00:59. For 3 725
    // 000 ms this gives 3725 s, then 62 minutes and 5 seconds; 62 minutes is past the hour, so it
    // prints 1:02:05.
    val total = (elapsedMs / 1000).toInt()
    val m = total / 60
    val s = total % 60
    if (m >= 60) {
        val h = m / 60
        val mod = m % 60
        val mms = mod.toString().padStart(2, '0')
        val hours = h.toString()
        val ss = s.toString().padStart(2, '0')
        return hours + ':' + mms + ':' + ss
    }
    val mm = m.toString().padStart(2, '0')
    val ss = s.toString().padStart(2, '0')
    return mm + ':' + ss
}

private const val MILLIS_PER_SECOND = 1_000L
private const val SECONDS_PER_MINUTE = 60
private const val MINUTES_PER_HOUR = 60
/**
 * MILLIS_PER_MINUTE works out to 60 000 and MILLIS_PER_HOUR to 3 600 000. These are the divisors
 * formatDuration uses.
 */
private const val MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE
private const val MILLIS_PER_HOUR = MILLIS_PER_MINUTE * MINUTES_PER_HOUR
private const val GLOW_SPREAD = 20f

/**
 * Maps an auto-finalize reason code to its message by comparing it with the AutoFinalizeReason
 * constants. Any other code gets the unknown-reason message, so the banner always has text.
 */
@Composable
private fun autoFinalizedreasonRes(reason: String): StringResource =
        when (reason) {
            AutoFinalizeReason.PAYLOAD_SIZE_LIMIT -> Res.string.record_auto_finalized_reason_size
            AutoFinalizeReason.MAX_DURATION_LIMIT -> Res.string.record_auto_finalized_reason_max_duration
            AutoFinalizeReason.QUOTA_EXHAUSTED -> Res.string.record_auto_finalized_reason_quota
            else -> Res.string.record_auto_finalized_reason_unknown
        }

// ── Audio Source Dropdown ──

@Composable
private fun AudioSourceDropdown(
    options: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
) {
    // The menu's open flag is local. Tapping the button opens the menu, and both choosing an item
    // and dismissing close it.
    var expanded by remember { mutableStateOf(false) }

    Box {
        // An out-of-range selectedIndex shows the first option instead of failing, and blank text
        // when options is empty.
        val displayText = options.getOrElse(selectedIndex) { options.firstOrNull().orEmpty() }
        TextButton(onClick = { expanded = true }) {
            Text(text = displayText)
            Spacer(Modifier.width(Dimens.spacing_xxs))
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = stringResource(Res.string.record_title),
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Each item reports its index back. The selected index is drawn bold in primary, and
            // the others in onSurface.
            options.forEachIndexed { index, label ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = label,
                            style =
                                if (index == selectedIndex) {
                                    MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                                } else {
                                    MaterialTheme.typography.bodyMedium
                                },
                            color =
                                if (index == selectedIndex) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelected(index)
                    },
                    colors =
                        MenuDefaults.itemColors(
                            textColor =
                                if (index == selectedIndex) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                        ),
                )
            }
        }
    }
}

// ── Whisper Local Status Banner ──

@Composable
private fun WhisperStatusBanner(
    state: WhisperLocalState,
    onDownloadLarge: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    val contentColor = MaterialTheme.colorScheme.onSurface

    // Each state maps to an icon, a content description, a text and an optional action label. The
    // four values come out of a Quad through its component functions in declaration order.
    val (iconImageVector, iconContentDescription, text, actionText) =
        when (state) {
            WhisperLocalState.NotSupportedOnPlatform ->
                Quad(
                    Icons.Default.Info,
                    "Info",
                    "Local transcription is not supported on this device",
                    null,
                )
            WhisperLocalState.RuntimeUnavailable ->
                Quad(
                    Icons.Default.Warning,
                    "Warning",
                    "Transcription runtime unavailable on this system",
                    null,
                )
            WhisperLocalState.MissingModelFiles ->
                Quad(
                    Icons.Default.Refresh,
                    "Download",
                    "Model files missing — download to enable local ASR",
                    "Open Settings",
                )
            is WhisperLocalState.Downloading ->
                Quad(
                    Icons.Default.Refresh,
                    "Downloading",
                    "Downloading Whisper model: ${state.percent}%",
                    null,
                )
            is WhisperLocalState.Error ->
                Quad(
                    Icons.Default.Warning,
                    "Error",
                    "STT error: ${state.message}",
                    "Open Settings",
                )
            WhisperLocalState.RequiresIntegrityCheck ->
                Quad(
                    Icons.Default.Check,
                    "Checking",
                    "Verifying bundled models integrity...",
                    null,
                )
            // Ready states return from the composable before anything is drawn, so no banner
            // appears for them.
            WhisperLocalState.Ready, WhisperLocalState.ReadyLargePending, WhisperLocalState.ReadyLargeDownloaded ->
                run {
                    return // Don't show banner if ready
                }
        }

    if (text != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = Dimens.spacing_m),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Surface(
                color = containerColor,
                shape = MaterialTheme.shapes.extraLarge,
                modifier = Modifier,
            ) {
                Row(
                    modifier = Modifier.padding(Dimens.spacing_s),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                ) {
                    Icon(
                        imageVector = iconImageVector,
                        contentDescription = iconContentDescription,
                        tint = contentColor,
                        modifier = Modifier.size(Dimens.icon_size_small),
                    )
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = contentColor,
                    )

                    // The action button picks its callback by label text: a label containing
                    // "Settings" calls onOpenSettings, and any other label calls onDownloadLarge.
                    if (actionText != null) {
                        TextButton(
                            onClick = {
                                if (actionText.contains("Settings")) {
                                    onOpenSettings()
                                } else {
                                    onDownloadLarge()
                                }
                            },
                            modifier = Modifier.height(Dimens.size_l),
                            contentPadding = PaddingValues(horizontal = Dimens.spacing_s, vertical = Dimens.spacing_xxs),
                        ) {
                            Text(
                                text = actionText,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Four-value holder that lets the when above yield several values at once. As a data class it
 * supplies component1 to component4 for destructuring.
 */
private data class Quad<A, B, C, D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
)

/**
 * Top bar showing the user's credits.
 */
@Composable
private fun QuotaBar(rState: RecordState, modifier: Modifier = Modifier) {
    /**
     * Passes the same state and modifier straight to UnifiedCreditsBar.
     */
    UnifiedCreditsBar(rState, modifier)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UnifiedCreditsBar(rState: RecordState, modifier: Modifier = Modifier) {
    // Null credits count as zero. Progress is available divided by limit, clamped to 0..1. It is 1
    // when credits are unlimited or the limit is zero or missing, which also avoids dividing by
    // zero.
    val available = rState.creditsAvailable ?: 0
    val limit = rState.creditsLimit ?: 0
    val isUnlimited = rState.isUnlimitedCredits
    val progress = if (limit > 0 && !isUnlimited) {
        available.toFloat().div(limit.toFloat()).coerceIn(0f, 1f)
    } else 1f
    // Colour bands on that fraction: 20 of 100 gives 0.2, under 0.25, so the error colour. 30 of
    // 100 gives 0.3, so tertiary. 50 or more of 100 stays primary, as does unlimited.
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
    // Each tooltip line fills its format argument with the matching estimate, using 0 when the
    // estimate is null.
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
                // The tooltip wraps the label pair, so the realtime, batch and document estimates
                // appear as a plain tooltip anchored to the credits text. Its state is remembered
                // across recompositions.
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
                        // Shows the unlimited label or the raw available count, in the same level
                        // colour as the label above it.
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

// Main column of the record screen: the elapsed timer, the audio visualizers, the
// stop and details buttons, and the line listing the active features.
@Composable
private fun BoxWithConstraintsScope.RecordingContent(
    vm: RecordViewModel,
    rStateDelegate: State<RecordState>,
) {
    // Reads the shared State holder through a delegate, so changes in the view model's state
    // recompose this column.
    val rState by rStateDelegate
    // A minimum height equal to the parent's maxHeight, combined with verticalScroll, lets
    // Arrangement.Center centre the content when it fits and scroll when it is taller.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(vertical = Dimens.spacing_m),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = formatDuration(rState.elapsedMs),
            color = MaterialTheme.colorScheme.onBackground,
            style = LocalExtendedTypography.current.timerDisplay,
        )
        Spacer(Modifier.height(Dimens.spacing_m))
        // The main meter draws rState.amplitudes across the full width at a fixed 120 dp height.
        AudioVisualizer(
            amplitudes = rState.amplitudes,
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
        )

        // Separate microphone level when recording both system audio and mic
        if (rState.audioSource == AudioSource.Both) {
            // Both mode adds a smaller, microphone-only meter from micAmplitudes in muted colours,
            // centred by weighted spacers on each side.
            Spacer(Modifier.height(Dimens.spacing_s))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(
                        Dimens.icon_size_small,
                    ),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                )
                Spacer(Modifier.width(Dimens.spacing_xs))
                AudioVisualizer(
                    amplitudes = rState.micAmplitudes,
                    modifier = Modifier
                        .width(200.dp)
                        .height(28.dp),
                    barColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                    glowColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f),
                    barColorEnd = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
                )
                Spacer(Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(Dimens.spacing_xl))
        // Stop only dispatches Stop. The blocking effect at the top of RecordFeatureScreen covers
        // the screen while isStopping is true.
        Button(
            onClick = { vm.dispatch(RecordIntent.Stop) },
            modifier = Modifier.size(Dimens.size_xxxl),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f),
                contentColor = MaterialTheme.colorScheme.error,
            ),
        ) {
            Icon(
                imageVector = Icons.Default.Stop,
                contentDescription = null,
                modifier = Modifier.size(Dimens.icon_size_large),
            )
            Spacer(Modifier.width(Dimens.spacing_xs))
            Text("Stop", style = MaterialTheme.typography.titleLarge)
        }

        // The live transcript link appears only with realtime enabled in Cloud mode, matching the
        // rule that realtime counts only in cloud.
        if (rState.realtimeEnabled && rState.transcriptionMode == TranscriptionMode.Cloud) {
            Spacer(Modifier.height(Dimens.spacing_m))
            TextButton(
                onClick = { vm.dispatch(RecordIntent.OpenDetailsWindow) },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                Icon(
                    imageVector = Icons.Default.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_small),
                )
                Spacer(Modifier.width(Dimens.spacing_xxs))
                Text("View live transcript", style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(Dimens.spacing_l))
        // The footer lists the active features joined by a separator. The mode tag always comes
        // first, and summary is listed in either mode. Realtime, keyword search and live context
        // are listed only for cloud recordings, so a cloud recording with summary and realtime
        // gives three entries.
        val isCloudRecording = rState.transcriptionMode == TranscriptionMode.Cloud
        val activeFeatures = buildList {
            if (isCloudRecording) {
                add("\u2601 Cloud")
            } else {
                add("\ud83d\udcbb Local")
            }
            if (rState.summaryEnabled) {
                add("\ud83d\udcdd " + stringResource(Res.string.label_generate_summary))
            }
            if (isCloudRecording && rState.realtimeEnabled) {
                add("\ud83c\udfa4 " + stringResource(Res.string.label_realtime_transcription))
            }
            if (isCloudRecording && rState.keywordSearchEnabled) {
                add("\ud83d\udd11 " + stringResource(Res.string.label_keyword_search))
            }
            if (isCloudRecording && rState.partialSummariesEnabled) {
                add("\ud83d\udccb " + stringResource(Res.string.live_context_label))
            }
        }
        Text(
            text = activeFeatures.joinToString(" \u00b7 "),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
