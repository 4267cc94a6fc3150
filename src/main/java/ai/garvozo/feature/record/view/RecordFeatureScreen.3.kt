/*
 * Renders the main recording screen: a top bar, a left navigation rail, and a content area that
 * switches between the recording controls and the keyword selection panel. RecordViewModel and
 * KeywordListsViewModel expose state that is collected here. Settings changes are sent back as
 * RecordIntent dispatches or KeywordListsViewModel calls rather than kept locally. Local
 * remembered state holds only the visible section, the keywords picked in the panel, and the two
 * dialogs with their pending actions. Turning keyword search on and starting a recording can each
 * wait behind a dialog, and the stored pending value is replayed when that dialog is accepted.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.feature.record.viewmodel.TranscriptionMode
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.btn_start_recording
import garvozo.composeapp.generated.resources.home_subtitle
import garvozo.composeapp.generated.resources.premium_required_cloud
import garvozo.composeapp.generated.resources.premium_required_summary
import garvozo.composeapp.generated.resources.record_mic_local_hint
import garvozo.composeapp.generated.resources.record_mic_local_tooltip
import garvozo.composeapp.generated.resources.record_stop
import garvozo.composeapp.generated.resources.record_transcribing
import garvozo.composeapp.generated.resources.record_with_n_keywords
import garvozo.composeapp.generated.resources.toggle_keywords_off
import garvozo.composeapp.generated.resources.toggle_keywords_on
import garvozo.composeapp.generated.resources.toggle_realtime_label
import garvozo.composeapp.generated.resources.toggle_realtime_section
import garvozo.composeapp.generated.resources.toggle_summary_off
import garvozo.composeapp.generated.resources.toggle_summary_on
import garvozo.composeapp.generated.resources.toggle_summary_section
import garvozo.composeapp.generated.resources.toggle_transcription_section
import garvozo.composeapp.generated.resources.transcription_cloud_btn
import garvozo.composeapp.generated.resources.transcription_local_btn
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * Composable entry point for the recording feature. RecordViewModel comes from Koin unless the
 * caller passes one, but KeywordListsViewModel must be supplied, so the caller decides which
 * keyword state this screen shares. Theme and logout changes go out through the callbacks and are
 * not handled here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordFeatureScreen(
    keywordsVm : KeywordListsViewModel,
    darkMode   : Boolean = true,
    onDarkModeChange: (Boolean?) -> Unit = {},
    onLogout       : () -> Unit = {},
    vm: RecordViewModel = koinViewModel(),
) {
    // collectAsState makes every new RecordViewModel state trigger a recomposition, so each click
    // handler below reads the latest rState at the moment it runs.
    val rState    by vm.state.collectAsState()
    // Keyword lists and the selected list id come from this state; the start button, the nav rail
    // and the DND dialog all read it.
    val kState    by keywordsVm.state.collectAsState()
    // The host is remembered so the same instance survives recompositions; the LaunchedEffect and
    // the SnackbarHost at the bottom of the box must share it.
    val snackbar  = remember { SnackbarHostState() }
    // Scope tied to this composition, used to call the suspend TooltipState.show() from a plain
    // click callback.
    val scope     = rememberCoroutineScope()

    // Keyword selection state for the Record screen.
    var section          by remember { mutableStateOf(ContentSection.Record) }
    // These are the keywords picked in KeywordSelectionPanel. They drive only the count shown
    // under the start button, not the keywords sent to Start.
    var selectedKeywords by remember { mutableStateOf<List<String>>(emptyList()) }

    // Resolve the typed ViewModel snackbar message to a UI string here, at the view layer,
    // so it is rendered with the current UI locale.
    val premiumRequiredCloud   = stringResource(Res.string.premium_required_cloud)
    // Both strings are resolved during composition because stringResource is a composable call and
    // cannot run inside the LaunchedEffect's suspend block.
    val premiumRequiredSummary = stringResource(Res.string.premium_required_summary)
    // Keyed on rState.snackbar, so the effect restarts each time the ViewModel emits a different
    // message and cancels the previous run. The message, the two resolved strings, a lambda that
    // suspends on showSnackbar and the ViewModel's dispatch are all handed to
    // resolveSnackbarMessage.
    LaunchedEffect(rState.snackbar) {
        resolveSnackbarMessage(
            message = rState.snackbar,
            premiumRequiredCloud = premiumRequiredCloud,
            premiumRequiredSummary = premiumRequiredSummary,
            showSnackbar = { snackbar.showSnackbar(it) },
            dispatch = vm::dispatch,
        )
    }

    // Consent dialog state
    var showConsentDialog by remember { mutableStateOf(false) }
    // Pending keywords waiting for consent to be given
    var pendingStartKeywords by remember { mutableStateOf<List<String>>(emptyList()) }

    // macOS DND warning dialog state
    var showMacDndWarning by remember { mutableStateOf(false) }
    // Pending "enable keyword search" after macOS DND warning accepted
    var pendingKeywordSearch by remember { mutableStateOf(false) }

    // Read once per composition and reused by both keyword-search toggles and their DND-warning
    // checks.
    val isMac = isMacPlatform

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Language changes go to vm.setPreferredLanguage, and the current tag is read fresh on
        // each recomposition.
        TopBar(
            darkMode        = darkMode,
            onDarkModeToggle = onDarkModeChange,
            onLogout        = onLogout,
            currentLocalTag = currentLocaleTag(),
            onLocaleChange  = vm::setPreferredLanguage,
        )

        // The rail and the content box fill the space below the top bar side by side.
        Row(modifier = Modifier.fillMaxSize()) {
            GarvozoLeftNav(
                selected = section,
                onSelect = { s ->
                    section = s
                    if (s == ContentSection.Keywords) {
                        // Opening Keywords selects the list already chosen, or else the first
                        // list. For example, with selectedListId null and lists [A, B], list A is
                        // selected. With no lists at all, nothing is selected.
                        val glListId = kState.selectedListId ?: kState.lists.firstOrNull()?.id
                        // onSelectList is skipped when there is no list, so the panel opens with
                        // no selection.
                        if (glListId != null) keywordsVm.onSelectList(glListId)
                    }
                },
                keywordsEnabled = rState.keywordSearchEnabled,
                onToggleKeywordSearch = { checked ->
                    if (checked && isMac && !rState.dontShowMacDndWarning) {
                        // Show macOS DND warning first
                        pendingKeywordSearch = checked
                        // On macOS, unless the user opted out, enabling waits for
                        // MacDndWarningDialog. The requested value is kept in pendingKeywordSearch
                        // until the dialog resolves.
                        showMacDndWarning = true
                    } else {
                        // This path goes through KeywordListsViewModel rather than
                        // RecordIntent.ToggleKeywordSearch, and it also switches to the Keywords
                        // tab when turning the feature on.
                        keywordsVm.onToggleKeywordSearchRequest(checked)
                        // Only enabling changes the tab; disabling leaves the user on the current
                        // section.
                        if (checked) section = ContentSection.Keywords
                    }
                },
            )

            // Children of this Box stack in order: the content column, then the loading overlay,
            // then the snackbar host. The snackbar therefore draws above the overlay.
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Exactly one section's contents are composed at a time. Switching tabs drops
                    // the other section's composable state, such as the tooltip state.
                    when (section) {

                        // ── Record tab contents ──
                        ContentSection.Record -> {
                            // ── Top section ──
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(Dimens.spacing_xxl, vertical = Dimens.spacing_lg),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Fixed spacing keeps the logo, subtitle and toggle sections in a
                                // set vertical rhythm.
                                Spacer(Modifier.height(Dimens.spacing_md))

                                // Brand logo
                                GarvozoLogo(size = Dimens.logo_size_hero)
                                // Gap between the logo and the subtitle.
                                Spacer(Modifier.height(Dimens.spacing_md))
                                Text(
                                    text = stringResource(Res.string.home_subtitle),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )

                                // Larger gap that separates the branding from the settings
                                // toggles.
                                Spacer(Modifier.height(Dimens.spacing_xl))

                                // ── Realtime toggle ──
                                SectionHeader(stringResource(Res.string.toggle_realtime_section))
                                // Small gap between the section header and its toggle row.
                                Spacer(Modifier.height(Dimens.spacing_sm))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_md),
                                ) {
                                    // The new value is the negation of the state read at click
                                    // time. A second click before the state updates would send the
                                    // same value again.
                                    MinimalToggle(
                                        checked  = rState.realtimeEnabled,
                                        onToggle = {
                                            vm.dispatch(RecordIntent.ToggleRealtime(!rState.realtimeEnabled))
                                        },
                                        label    = stringResource(Res.string.toggle_realtime_label),
                                        modifier = Modifier.weight(1f),
                                    )
                                    // The label reflects the current keyword-search state, not the
                                    // realtime toggle beside it.
                                    val kwLabel = if (rState.keywordSearchEnabled)
                                        stringResource(Res.string.toggle_keywords_on)
                                    else
                                        stringResource(Res.string.toggle_keywords_off)
                                    // Three cases are handled in order. On macOS without the
                                    // opt-out, enabling opens the DND dialog. Enabling with no
                                    // keyword lists goes to KeywordListsViewModel instead of
                                    // RecordViewModel. Every other case dispatches
                                    // ToggleKeywordSearch. Disabling always reaches the last
                                    // branch, because both earlier checks require checked to be
                                    // true.
                                    MinimalToggle(
                                        checked  = rState.keywordSearchEnabled,
                                        onToggle = {
                                            val checked = !rState.keywordSearchEnabled
                                            if (checked && isMac && !rState.dontShowMacDndWarning) {
                                                // The pending flag is replayed by
                                                // MacDndWarningDialog's accept handler.
                                                pendingKeywordSearch = checked
                                                showMacDndWarning = true
                                            } else if (checked && kState.lists.isEmpty()) {
                                                // With no lists yet, the request goes to
                                                // KeywordListsViewModel and
                                                // RecordIntent.ToggleKeywordSearch is not sent.
                                                keywordsVm.onToggleKeywordSearchRequest(true)
                                            } else {
                                                // Handles enabling when lists exist (or when the
                                                // macOS warning is skipped) and every disable.
                                                vm.dispatch(RecordIntent.ToggleKeywordSearch(checked))
                                            }
                                        },
                                        label    = kwLabel,
                                        modifier = Modifier.weight(1f),
                                    )
                                }

                                // Spacing before the transcription-mode section.
                                Spacer(Modifier.height(Dimens.spacing_md))

                                // Header for the Local/Cloud segmented control.
                                SectionHeader(stringResource(Res.string.toggle_transcription_section))
                                // Small gap between the header and the segmented control.
                                Spacer(Modifier.height(Dimens.spacing_sm))
                                // Options are compared by enum name, while the user sees the
                                // localized labels below. The two lists must stay in the same
                                // order: Local first, Cloud second.
                                val modeLocal = TranscriptionMode.Local.name
                                // Name of the Cloud option used in the options list and the
                                // selection check.
                                val modeCloud = TranscriptionMode.Cloud.name
                                // The selected option is matched against the options by the
                                // current mode's enum name. isPremium is passed through so the
                                // control itself can reflect the premium state.
                                com.garvozo.app.SegmentedControl(
                                    options   = listOf(modeLocal, modeCloud),
                                    selected  = rState.transcriptionMode.name,
                                    onSelect  = { sel ->
                                        val mode = if (sel == modeLocal) TranscriptionMode.Local else TranscriptionMode.Cloud
                                        // Choosing Cloud without Premium shows an upgrade message
                                        // instead of switching the mode.
                                        if (mode == TranscriptionMode.Cloud && !rState.isPremium) {
                                            // For a non-premium user the mode is not changed. A
                                            // ClearSnackbar intent carrying the
                                            // premium_required_cloud resource is dispatched
                                            // instead, and the resulting message comes back
                                            // through rState.snackbar to the LaunchedEffect above.
                                            vm.dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.premium_required_cloud)))
                                        } else {
                                            // Any selection other than the Local name maps to
                                            // Cloud here. A premium user picking Cloud, or anyone
                                            // picking Local, sets the mode directly.
                                            vm.dispatch(RecordIntent.SetTranscriptionMode(mode))
                                        }
                                    },
                                    labels    = listOf(
                                        stringResource(Res.string.transcription_local_btn),
                                        stringResource(Res.string.transcription_cloud_btn),
                                    ),
                                    isPremium = rState.isPremium,
                                )

                                // Spacing before the summary section.
                                Spacer(Modifier.height(Dimens.spacing_md))
                                // Header for the summary toggle.
                                SectionHeader(stringResource(Res.string.toggle_summary_section))
                                // Small gap between the header and the summary toggle.
                                Spacer(Modifier.height(Dimens.spacing_sm))
                                // isPremium is passed as true for every user. The premium check
                                // happens in onToggle instead, where a free user triggers a
                                // ClearSnackbar intent carrying premium_required_summary, and a
                                // premium user flips summaryEnabled.
                                MinimalToggle(
                                    checked  = rState.summaryEnabled,
                                    onToggle = {
                                        // A free user gets an upgrade message instead of toggling summary.
                                        if (!rState.isPremium) {
                                            // The summary state stays unchanged for a free user;
                                            // only the message is requested.
                                            vm.dispatch(RecordIntent.ClearSnackbar(SnackbarMessage.Res(Res.string.premium_required_summary)))
                                        } else {
                                            // Like the realtime toggle, the new value is the
                                            // negation of the state read at click time.
                                            vm.dispatch(RecordIntent.ToggleSummary(!rState.summaryEnabled))
                                        }
                                    },
                                    label    = if (rState.summaryEnabled)
                                        stringResource(Res.string.toggle_summary_on)
                                    else
                                        stringResource(Res.string.toggle_summary_off),
                                    isPremium = true,
                                )

                                // Small gap before the mic hint row.
                                Spacer(Modifier.height(Dimens.spacing_sm))
                                // Mic hint row; clicking it shows the tooltip.
                                val micHintTooltipState = rememberTooltipState()
                                // The tooltip opens when the row is clicked (see the clickable
                                // below). The plain position provider places it relative to the
                                // row.
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                    tooltip = {
                                        PlainTooltip {
                                            // Longer explanation shown only inside the tooltip;
                                            // the row itself shows the short hint.
                                            Text(stringResource(Res.string.record_mic_local_tooltip))
                                        }
                                    },
                                    state = micHintTooltipState,
                                ) {
                                    // The whole row, icon and text together, is the click target.
                                    Row(
                                        modifier = Modifier.clickable {
                                            // show() is a suspend function, so it runs in the
                                            // remembered composition scope; the launch is
                                            // cancelled if the screen leaves composition.
                                            scope.launch { micHintTooltipState.show() }
                                        },
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // contentDescription is null, so screen readers rely on
                                        // the hint text next to the icon.
                                        Icon(
                                            imageVector = Icons.Outlined.Info,
                                            contentDescription = null,
                                            modifier = Modifier.size(Dimens.icon_size_small),
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                        // Small gap between the icon and the hint text.
                                        Spacer(Modifier.width(Dimens.spacing_xs))
                                        // Short hint text; the fuller text lives in the tooltip.
                                        Text(
                                            text = stringResource(Res.string.record_mic_local_hint),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }

                            // ── Bottom button ──
                            Column(
                                modifier            = Modifier.width(280.dp).padding(bottom = Dimens.spacing_xxxl),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Extra spacing pushes the action button well below the settings.
                                Spacer(Modifier.height(Dimens.spacing_xxxl))
                                // While recording, only the Stop button and the transcribing note
                                // are shown. The Start button, its keyword count and any error
                                // text appear only when not recording.
                                if (rState.isRecording) {
                                    // Stop button only while recording.
                                    com.garvozo.app.PrimaryButton(
                                        label    = stringResource(Res.string.record_stop),
                                        onClick  = { vm.dispatch(RecordIntent.Stop) },
                                        error    = false,
                                        disabled = false,
                                        loading  = rState.loading,
                                    )
                                    // Gap between the Stop button and the transcribing note.
                                    Spacer(Modifier.height(Dimens.spacing_sm))
                                    // The note uses the error colour so the active recording
                                    // stands out.
                                    Text(
                                        stringResource(Res.string.record_transcribing),
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else {
                                    // Start button with an optional keyword-count sub-label.
                                    val hasKeywords = selectedKeywords.isNotEmpty()
                                    // The theme colour is read in composition and captured,
                                    // because MaterialTheme cannot be read inside the Canvas draw
                                    // lambda.
                                    val glowColor = MaterialTheme.colorScheme.primary
                                    // The Box sizes itself to the button, and the Canvas uses
                                    // matchParentSize so the glow covers exactly the button's
                                    // area.
                                    Box(contentAlignment = Alignment.Center) {
                                        // Radial glow behind the start button
                                        Canvas(modifier = Modifier.matchParentSize()) {
                                            // The radius is half the shorter side. For example, a
                                            // 240×60 box gives a radius of 30, so the gradient
                                            // fades to transparent at the top and bottom edges and
                                            // is clipped to the box horizontally.
                                            drawCircle(
                                                brush = Brush.radialGradient(listOf(glowColor, Color.Transparent)),
                                                radius = size.minDimension / 2f,
                                            )
                                        }
                                        // The sub-label counts the keywords picked in the Keywords
                                        // panel. The keywords actually sent to Start are computed
                                        // separately from kState at click time.
                                        com.garvozo.app.PrimaryButton(
                                            label    = stringResource(Res.string.btn_start_recording),
                                            subLabel = if (hasKeywords)
                                                stringResource(Res.string.record_with_n_keywords, selectedKeywords.size)
                                            else null,
                                            onClick  = {
                                                // Keywords of the selected list are sent only when realtime
                                                // keyword search is on.
                                                val keywordsToSend =
                                                    if (rState.realtimeEnabled && rState.keywordSearchEnabled) {
                                                        // The list is found by id. If selectedListId is null
                                                        // or matches no list, the result falls back to an
                                                        // empty list. Example: selectedListId "b" with lists
                                                        // [a, b] sends list b's keyword values.
                                                        kState.lists
                                                            .firstOrNull { it.id == kState.selectedListId }
                                                            ?.keywords
                                                            ?.map { it.value }
                                                            ?: emptyList()
                                                    } else {
                                                        // With realtime off or keyword search off, Start
                                                        // always receives an empty keyword list.
                                                        emptyList()
                                                    }
                                                if (rState.recordingConsentDontAskAgain) {
                                                    // When the user has already chosen not to be asked
                                                    // again, recording starts at once without the
                                                    // consent dialog.
                                                    vm.dispatch(RecordIntent.Start(keywordsToSend))
                                                } else {
                                                    // The computed keywords are stored so the consent
                                                    // dialog's accept handler can start with the exact
                                                    // list from the moment of the click.
                                                    pendingStartKeywords = keywordsToSend
                                                    // Composing the dialog is driven only by this flag;
                                                    // it is reset by both the accept and dismiss
                                                    // handlers.
                                                    showConsentDialog = true
                                                }
                                            },
                                            error    = rState.error != null,
                                            disabled = rState.loading,
                                            loading  = rState.loading,
                                        )
                                    }
                                    // The error text appears only when rState.error is non-null
                                    // and no recording is running.
                                    rState.error?.let { err ->
                                        Spacer(Modifier.height(Dimens.spacing_md))
                                        // The error also sets the start button's error flag above.
                                        Text(
                                            text  = err,
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }

                        // ── Keywords tab contents ──
                        ContentSection.Keywords -> {
                            // Selections flow back through onSelect into selectedKeywords, which
                            // survives tab switches because it is remembered above the when. The
                            // recording flag is passed so the panel knows a recording is running.
                            KeywordSelectionPanel(
                                kState     = kState,
                                keywordsVm = keywordsVm,
                                selected   = selectedKeywords,
                                onSelect   = { selectedKeywords = it },
                                recording  = rState.isRecording,
                            )
                        }
                    }
                }

                // Loading overlay — only when loading on the record section and no recording in progress
                if (section == ContentSection.Record && rState.loading && !rState.isRecording) {
                    // The overlay is drawn after the content column inside the same Box, so it
                    // covers the controls. It does not appear while recording, when the Stop
                    // button shows loading itself.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Centered spinner over a surface tint at 60% alpha, which leaves the
                        // controls visible behind it.
                        CircularProgressIndicator()
                    }
                }

                // Placed last in the Box so snackbars draw above the loading overlay, aligned to
                // the bottom center.
                SnackbarHost(
                    hostState = snackbar,
                    modifier  = Modifier.align(Alignment.BottomCenter).padding(Dimens.spacing_md),
                )
            }
        }

        // ── Recording consent dialog ──
        if (showConsentDialog) {
            // On accept, the consent flag is stored only when dontAskAgain is true. The pending
            // keywords are copied and cleared before Start is dispatched, so a later dialog never
            // reuses them. Dismissing clears them without starting.
            RecordingConsentDialog(
                onAccept = { dontAskAgain ->
                    if (dontAskAgain) vm.dispatch(RecordIntent.SetRecordingConsent(dontAskAgain = true))
                    showConsentDialog = false
                    val kws = pendingStartKeywords
                    pendingStartKeywords = emptyList()
                    vm.dispatch(RecordIntent.Start(kws))
                },
                onDismiss = {
                    showConsentDialog = false
                    pendingStartKeywords = emptyList()
                },
            )
        }

        // ── macOS DND warning dialog ──
        if (showMacDndWarning) {
            // On accept, the opt-out is stored only when requested. The pending flag is read and
            // then cleared, and enabling follows the same rule as the Record toggle: no lists goes
            // to KeywordListsViewModel, otherwise ToggleKeywordSearch(true). Unlike the nav rail
            // path, accepting does not switch to the Keywords tab.
            MacDndWarningDialog(
                onAcceptAndTurnOn = { dontShowAgain ->
                    if (dontShowAgain) vm.dispatch(RecordIntent.SetMacDndWarning(dontShowAgain = true))
                    showMacDndWarning = false
                    val shouldEnable = pendingKeywordSearch
                    pendingKeywordSearch = false
                    if (shouldEnable) {
                        // An empty list set sends the request to KeywordListsViewModel instead of
                        // RecordViewModel.
                        if (kState.lists.isEmpty()) {
                            // Matches the no-lists branch of the Record-tab toggle.
                            keywordsVm.onToggleKeywordSearchRequest(true)
                        } else {
                            // With lists present, keyword search is enabled directly through the
                            // record ViewModel.
                            vm.dispatch(RecordIntent.ToggleKeywordSearch(true))
                        }
                    }
                },
                onDismiss = {
                    showMacDndWarning = false
                    pendingKeywordSearch = false
                },
            )
        }
    }
}
