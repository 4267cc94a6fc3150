/*
 * Shows one saved session as a full-screen desktop view with a header, five tabs, a snackbar and
 * two overlays that slide in from the right. Summary data, keyword matches, timeline and
 * transcript come in from the caller already loaded. The screen itself only derives speaker
 * labels, credit figures and a chat lock from them and from the account info flow. Remembered
 * local flags decide which tab, overlay or export dialog is visible. Export runs in order: the
 * export dialog picks format and sections, an AWT save dialog picks the file, then a coroutine
 * passes everything to exportSession together with labels resolved during composition.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.feature.documents.view.DocumentDetailScreen
import ai.garvozo.feature.documents.view.TemplateSelectionScreen
import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.PlanType
import ai.garvozo.feature.chat.viewmodel.ChatViewModel
import ai.garvozo.feature.documents.viewmodel.DocumentIntent
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import ai.garvozo.feature.export.ExportDialog
import ai.garvozo.feature.export.ExportFormat
import ai.garvozo.feature.export.ExportSections
import ai.garvozo.feature.export.PdfExportService
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.ui.theme.Dimens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.launch

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.ai_tools
import garvozo.composeapp.generated.resources.chat_tab_title
import garvozo.composeapp.generated.resources.details_tab_keywords
import garvozo.composeapp.generated.resources.export_dialog_title
import garvozo.composeapp.generated.resources.export_error
import garvozo.composeapp.generated.resources.export_label_deadline
import garvozo.composeapp.generated.resources.export_label_owner
import garvozo.composeapp.generated.resources.export_label_task
import garvozo.composeapp.generated.resources.export_success
import garvozo.composeapp.generated.resources.history_date
import garvozo.composeapp.generated.resources.history_detail_main_topics
import garvozo.composeapp.generated.resources.history_detail_summary
import garvozo.composeapp.generated.resources.history_detail_timeline
import garvozo.composeapp.generated.resources.history_detail_transcript
import garvozo.composeapp.generated.resources.history_untitled
import garvozo.composeapp.generated.resources.live_context_tab_title
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.summary_field_blockers
import garvozo.composeapp.generated.resources.summary_field_keywords_tagged
import garvozo.composeapp.generated.resources.summary_field_key_topic
import garvozo.composeapp.generated.resources.summary_field_language
import garvozo.composeapp.generated.resources.summary_field_mentioned_people
import garvozo.composeapp.generated.resources.summary_field_sentiment
import garvozo.composeapp.generated.resources.summary_field_speaker_stats
import garvozo.composeapp.generated.resources.summary_field_type
import garvozo.composeapp.generated.resources.summary_header_action_items
import garvozo.composeapp.generated.resources.summary_header_decisions
import garvozo.composeapp.generated.resources.summary_header_follow_up

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The rename, retry and upgrade callbacks default to no-ops, so callers may leave them out.
 * onRetry goes to both the transcript tab and the timeline tab.
 */
@Composable
fun SessionDetailScreen(
    summary: SummaryDto,
    matchesRes: ai.garvozo.feature.data.Resource<List<ai.garvozo.feature.history.data.HistoryRepository.KeywordMatchDto>>,
    timelineRes: ai.garvozo.feature.data.Resource<List<ai.garvozo.feature.history.data.PartialSummaryDto>>,
    transcriptRes: ai.garvozo.feature.data.Resource<List<TranscriptSegmentDto>>,
    onClose: () -> Unit,
    onSpeakerRename: (speakerId: Int, alias: String) -> Unit = { _, _ -> },
    onRetry: () -> Unit = {},
    onUpgrade: () -> Unit = {}
) {
    // selectedTab indexes the tabs list below, and the values 0 to 4 match the when branches in
    // the content box. Reordering the tabs means editing both places together.
    var selectedTab by remember { mutableStateOf(0) }
    // Only whether this is null matters: the document overlay shows while it is non-null. The id
    // itself is never passed to DocumentDetailScreen.
    var openDocumentId by remember { mutableStateOf<String?>(null) }
    var showSelectionScreen by remember { mutableStateOf(false) }
    // Both view models come from Koin and are passed down. The AI tools tab, the template overlay
    // and the document overlay therefore share one DocumentViewModel instance.
    val documentVm = koinViewModel<DocumentViewModel>()
    val chatVm = koinViewModel<ChatViewModel>()
    val authRepo = koinInject<AuthRepository>()
    val accountInfo by authRepo.accountInfo.collectAsState()
    // -1 marks an unlimited balance, and a missing account or credits object gives 0. For example,
    // an unlimited plan gives -1, 12 available gives 12, and null accountInfo gives 0.
    val availableCredits = remember(accountInfo) {
        accountInfo?.credits?.let { if (it.isUnlimited) -1 else it.available } ?: 0
    }
    // The cost is looked up by feature id in the account's cost list. It falls back to 8 while
    // account info is null or when the id is not listed; the chat cost below does the same with a
    // fallback of 6.
    val docGenerateCost = remember(accountInfo) {
        accountInfo?.featureCosts?.find { it.id == "DOC_GENERATE" }?.creditCost ?: 8
    }
    val chatMessageCost = remember(accountInfo) {
        accountInfo?.featureCosts?.find { it.id == "CHAT_MESSAGE" }?.creditCost ?: 6
    }
    // Only the FREE plan locks chat. Null accountInfo compares as false, so chat shows as unlocked
    // until account info arrives.
    val isChatLocked = remember(accountInfo) {
        accountInfo?.plan == PlanType.FREE
    }
    val defaultSpeakerNameFmt = stringResource(Res.string.speaker_default_name)
    val userSpeakerNames = remember(summary.speakerNames) {
        parseUserSpeakerNames(summary.speakerNames)
    }
    // Only a Success result produces labels; any other state gives an empty map. Negative ids are
    // dropped and repeats removed, so segment ids [0, 1, 0, -1] give keys 0 and 1, each formatted
    // with String.format into the default speaker name string.
    val transcriptSpeakers = remember(transcriptRes) {
        val segments = (transcriptRes as? ai.garvozo.feature.data.Resource.Success)?.data ?: return@remember emptyMap<Int, String>()
        segments.map { it.speakerId }.distinct().filter { it >= 0 }
            .associateWith { String.format(defaultSpeakerNameFmt, it) }
    }
    // User-assigned names override the default per-speaker labels
    val speakerNamesMap = remember(transcriptSpeakers, userSpeakerNames) {
        // Keys that exist only in userSpeakerNames are kept as well, so a renamed speaker still
        // has a label even if no transcript segment carries that id.
        transcriptSpeakers + userSpeakerNames
    }
    // The tab order here must stay in step with the index-based when branches in the content box.
    val tabs = listOf(
        stringResource(Res.string.history_detail_summary),
        stringResource(Res.string.history_detail_transcript),
        stringResource(Res.string.live_context_tab_title),
        stringResource(Res.string.ai_tools),
        stringResource(Res.string.chat_tab_title)
    )

    var showExportDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The snackbar state is remembered so it survives recomposition. It is passed into
    // exportSession, which uses it to report the export result.
    val snackbarHostState = remember { SnackbarHostState() }
    val exportSuccessMsg = stringResource(Res.string.export_success)
    val unknownStr = stringResource(Res.string.history_untitled)
    val dateLabel = stringResource(Res.string.history_date)
    val summaryLabel = stringResource(Res.string.history_detail_summary)
    val keyTopicsLabel = stringResource(Res.string.history_detail_main_topics)
    val keywordsLabel = stringResource(Res.string.details_tab_keywords)
    val timelineLabel = stringResource(Res.string.history_detail_timeline)
    val transcriptLabel = stringResource(Res.string.history_detail_transcript)

    // Export label resources, resolved while composing
    val labelType = stringResource(Res.string.summary_field_type)
    // Unlike the labels around it, this is the display name of the summary's own type value, not a
    // fixed resource string.
    val labelTypeValue = summaryTypeDisplayName(summary.type)
    val labelLanguage = stringResource(Res.string.summary_field_language)
    val labelSentiment = stringResource(Res.string.summary_field_sentiment)
    val labelKeyTopic = stringResource(Res.string.summary_field_key_topic)
    val labelTags = stringResource(Res.string.summary_field_keywords_tagged)
    val labelPeople = stringResource(Res.string.summary_field_mentioned_people)
    val labelBlockers = stringResource(Res.string.summary_field_blockers)
    val labelActionItems = stringResource(Res.string.summary_header_action_items)
    val labelDecisions = stringResource(Res.string.summary_header_decisions)
    val labelFollowUp = stringResource(Res.string.summary_header_follow_up)
    val labelSpeakerStats = stringResource(Res.string.summary_field_speaker_stats)
    val labelTask = stringResource(Res.string.export_label_task)
    val labelOwner = stringResource(Res.string.export_label_owner)
    val labelDeadline = stringResource(Res.string.export_label_deadline)
    val exportErrorTemplate = stringResource(Res.string.export_error)
    val exportDialogTitle = stringResource(Res.string.export_dialog_title)

    // The dialog is in the composition only while the flag is true. Confirming clears the flag
    // before the save dialog opens, so the export dialog is already gone.
    if (showExportDialog) {
        ExportDialog(
            onDismiss = { showExportDialog = false },
            onConfirm = { format, sections ->
                showExportDialog = false
                val ext = when (format) {
                    // The when covers both ExportFormat values with no else branch, so a new
                    // format will not compile until it gets an extension here.
                    ExportFormat.PDF -> "pdf"
                    ExportFormat.MARKDOWN -> "md"
                }
                val baseName = "garvozo_${summary.title?.replace(" ", "_") ?: "export"}.$ext"
                val dialog = FileDialog(null as Frame?, exportDialogTitle, FileDialog.SAVE).apply {
                    // Spaces in the title become underscores, and a null title becomes "export".
                    // For example, the title "Weekly sync" exported as PDF suggests
                    // garvozo_Weekly_sync.pdf.
                    file = baseName
                }
                dialog.isVisible = true
                if (dialog.directory != null && dialog.file != null) {
                    // The AWT save dialog is modal, so this point is reached only after the user
                    // closes it. A cancel leaves the directory or file null, and no export
                    // happens.
                    val outputFile = File(dialog.directory, dialog.file)
                    // A resource that is still loading or has failed is exported as an empty list.
                    // The file then simply leaves that data out rather than waiting for it.
                    val transcriptList = (transcriptRes as? ai.garvozo.feature.data.Resource.Success)?.data ?: emptyList()
                    val matchesList = (matchesRes as? ai.garvozo.feature.data.Resource.Success)?.data ?: emptyList()
                    val timelineList = (timelineRes as? ai.garvozo.feature.data.Resource.Success)?.data ?: emptyList()
                    // stringResource works only inside composition, not inside the coroutine. That
                    // is why every label is captured as a plain string beforehand and bundled
                    // here.
                    val labels = PdfExportService.PdfLabels(
                        untitled = unknownStr,
                        date = dateLabel,
                        summary = summaryLabel,
                        topics = keyTopicsLabel,
                        keywords = keywordsLabel,
                        timeline = timelineLabel,
                        transcript = transcriptLabel,
                        type = labelType,
                        language = labelLanguage,
                        sentiment = labelSentiment,
                        keyTopic = labelKeyTopic,
                        tags = labelTags,
                        mentionedPeople = labelPeople,
                        blockers = labelBlockers,
                        actionItems = labelActionItems,
                        decisions = labelDecisions,
                        followUp = labelFollowUp,
                        speakerStats = labelSpeakerStats,
                        task = labelTask,
                        owner = labelOwner,
                        deadline = labelDeadline,
                        typeDisplayName = labelTypeValue
                    )
                    // The coroutine is tied to this composition, so closing the screen mid-export
                    // cancels it. A PDF or Markdown file may then be only partly written.
                    // A failed export shows the error, not the success message.
                    scope.launch {
                        // exportSession gets the same speakerNamesMap that the tabs use, so
                        // speaker names in the file match those on screen, including user renames.
                        exportSession(
                            format, outputFile, summary, transcriptList, matchesList, timelineList,
                            speakerNamesMap, labels, sections, snackbarHostState, exportSuccessMsg, exportErrorTemplate
                        )
                    }
                }
            }
        )
    }

    // The Box draws its children in declaration order. The tab column comes first, then the
    // snackbar, the template overlay and the document overlay, each on top of the ones before it.
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
            Row(modifier = Modifier.fillMaxWidth().padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { closeIcon() }
                Spacer(Modifier.width(Dimens.spacing_s))
                Column {
                    // A null title falls back to the same untitled string that the export uses as
                    // its untitled label.
                    Text(summary.title ?: stringResource(Res.string.history_untitled), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(formatDateTime(summary.createdAt), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = {
                    showExportDialog = true
                }) {
                    exportIcon()
                }
            }

            PrimaryTabRow(selectedTabIndex = selectedTab) {
                tabs.forEachIndexed { i, label ->
                    Tab(selected = selectedTab == i, onClick = { selectedTab = i }, text = { Text(label) })
                }
            }

            // Text in the summary, transcript and timeline tabs can be selected and copied. Tabs 3
            // and 4 are wrapped in DisableSelection so their interactive content is left out of
            // selection.
            SelectionContainer {
                Box(modifier = Modifier.fillMaxSize().padding(Dimens.spacing_m)) {
                    when (selectedTab) {
                        0 -> SummaryTab(summary, speakerNamesMap, transcriptRes)
                        // Transcript timing is based on when the call started, and falls back to
                        // createdAt when callStartedAt is null.
                        1 -> TranscriptTab(
                            transcriptRes,
                            matchesRes,
                            speakerNamesMap,
                            summary.callStartedAt ?: summary.createdAt,
                            onSpeakerRename,
                            onRetry
                        )
                        2 -> TimelineTab(timelineRes, speakerNamesMap, onRetry)
                        3 -> DisableSelection {
                            // Picking a document sets openDocumentId, which shows the document
                            // overlay. The generate action opens the template selection overlay
                            // instead.
                            AiToolsTab(
                                sessionSummaryId = summary.sessionId,
                                documentVm = documentVm,
                                onSelectDocument = { openDocumentId = it },
                                onGenerateClick = { showSelectionScreen = true }
                            )
                        }
                        4 -> DisableSelection {
                            // The lock flag and per-message cost both come from account info, so
                            // they change as soon as accountInfo updates.
                            ChatTab(
                                sessionId = summary.sessionId,
                                viewModel = chatVm,
                                isLocked = isChatLocked,
                                perMessageCost = chatMessageCost,
                                onUpgrade = onUpgrade
                            )
                        }
                    }
                }
            }
            }

            // Declared after the tab column, so messages appear over the tab content at the bottom
            // center.
            androidx.compose.material3.SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(Dimens.spacing_m)
            )

            // An initial offset of { it } is the overlay's full width, so it slides in from the
            // right edge and leaves the same way.
            AnimatedVisibility(
                visible = showSelectionScreen,
                enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
                exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            ) {
                // availableCredits may be -1 for an unlimited balance. On generate, the overlay is
                // hidden first, then GenerateBatch is dispatched with the session id and the
                // chosen template ids.
                TemplateSelectionScreen(
                    availableCredits = availableCredits,
                    docGenerateCost = docGenerateCost,
                    onCancel = { showSelectionScreen = false },
                    onGenerate = { ids ->
                        showSelectionScreen = false
                        documentVm.dispatch(DocumentIntent.GenerateBatch(summary.sessionId, ids))
                    }
                )
            }

            // Declared last, so an open document is drawn above the template overlay and
            // everything else.
            AnimatedVisibility(
                visible = openDocumentId != null,
                enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
                exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            ) {
                // The screen receives the shared view model and the session id, not
                // openDocumentId. onBack clears the id, which runs the exit animation.
                DocumentDetailScreen(
                    documentVm = documentVm,
                    sessionSummaryId = summary.sessionId,
                    onBack = { openDocumentId = null }
                )
            }
        }
    }
}
