/*
 * Builds the app's top-level screen. MainScreen collects the auth repository's session, account
 * and user-scope flows, and composes the signed-in content only when there is both an
 * authenticated user and a non-null user scope. A counter reached through LocalLoadingHandler
 * controls a full-screen loading overlay and disables navigation while it is above zero.
 * AuthenticatedAppContent resolves the record and keyword view models from that scope and merges
 * their snackbar messages into one SnackbarHost. It opens the calibration and
 * transcription-details windows from state flags, sends a notification for the latest keyword
 * detection, and switches the main pane on a plain string section key.
 */
package ai.garvozo.ui

import ai.garvozo.fittedWindowSizeForScreen
import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.UserAccountDto
import ai.garvozo.feature.history.view.HistoryScreen
import ai.garvozo.feature.keywords.view.KeywordListsScreen
import ai.garvozo.feature.keywords.viewmodel.KeywordListsIntent
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.profile.view.ProfileScreen
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.view.MicTestWindow
import ai.garvozo.feature.record.view.RecordFeatureScreen
import ai.garvozo.feature.record.view.SystemTestWindow
import ai.garvozo.feature.record.view.TranscriptionDetailsContent
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.feature.settings.view.ModelSelectionScreen
import ai.garvozo.feature.settings.view.SettingsScreen
import ai.garvozo.feature.workspace.view.WorkspaceManagerOverlay
import ai.garvozo.ui.components.LocalLoadingHandler
import ai.garvozo.ui.components.LoadingHandler
import ai.garvozo.ui.components.LoadingOverlay
import ai.garvozo.ui.theme.GarvozoTheme

import androidx.compose.foundation.layout.*
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.device_default
import garvozo.composeapp.generated.resources.notification_content_speaker
import garvozo.composeapp.generated.resources.notification_content_text
import garvozo.composeapp.generated.resources.notification_keyword_title
import garvozo.composeapp.generated.resources.notification_message_base
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.window_transcription_details_title

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.scope.UnboundKoinScope
import org.koin.core.annotation.KoinDelicateAPI
import org.koin.core.annotation.KoinExperimentalAPI

/**
 * Composable principal de la aplicació.
 * Gestiona la navegació entre seccions (gravació, perfil, paraules clau, historial, configuració) i l'estat general.
 */
@OptIn(KoinExperimentalAPI::class, KoinDelicateAPI::class)
@Composable
fun MainScreen(
    onShowNotification: (String, String) -> Unit
) {
    val authRepo = koinInject<AuthRepository>()
    // The initial value is Initializing, so user stays null until the flow emits Authenticated.
    // Any other status also leaves user null and hides the app content.
    val sessionStatus by authRepo.sessionStatus.collectAsState(initial = SessionStatus.Initializing)
    val user = (sessionStatus as? SessionStatus.Authenticated)?.session?.user
    val accountInfo by authRepo.accountInfo.collectAsState()

    // This is a counter rather than a boolean so that overlapping loaders keep the overlay up
    // until the last one finishes. For example, two registers and one unregister leave the count
    // at 1, so isGlobalLoading is still true.
    var loadingCount by remember { mutableStateOf(0) }
    // The handler is remembered, so every screen gets the same instance across recompositions. Its
    // methods change loadingCount, and that change recomposes this function.
    val loadingHandler = remember {
        object : LoadingHandler {
            override fun registerLoading() { loadingCount++ }
            /**
             * The guard keeps the count at zero or above when unregister is called more often than
             * register.
             */
            override fun unregisterLoading() { if (loadingCount > 0) loadingCount-- }
        }
    }
    val isGlobalLoading = loadingCount > 0

    val userScope by authRepo.userScope.collectAsState()

    CompositionLocalProvider(LocalLoadingHandler provides loadingHandler) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Copying to a local lets the null check smart-cast. A property delegated with by
            // cannot be smart-cast.
            val currentScope = userScope
            if (user != null && currentScope != null) {
                // Inside this block, koinInject calls resolve against the current user's scope.
                UnboundKoinScope(currentScope) {
                    AuthenticatedAppContent(onShowNotification, user, accountInfo, isGlobalLoading)
                }
            }
            // The overlay is declared after the content in the Box, so it draws on top. It also
            // shows when no user is signed in.
            LoadingOverlay(isGlobalLoading)
        }
    }
}

@Composable
private fun AuthenticatedAppContent(
    onShowNotification: (String, String) -> Unit,
    userInfo: UserInfo,
    accountInfo: UserAccountDto?,
    isGlobalLoading: Boolean
) {
    val keywordsVm = koinInject<KeywordListsViewModel>()
    val recordVm = koinInject<RecordViewModel>()
    val localProcessingManager = koinInject<LocalProcessingManager>()
    
    val rState by recordVm.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Str messages are used as they are. Res messages go through stringResource, which can only be
    // called during composition.
    val snackText = rState.snackbarMessage?.let { 
        when (it) {
            is SnackbarMessage.Str -> it.value
            is SnackbarMessage.Res -> stringResource(it.value)
        }
    }
    // The keyword view model's message is turned into text with asString and then shown through
    // the same host as record messages.
    val keywordsSnackText = keywordsVm.state.collectAsState().value.snackbarMessage?.asString()

    // Estats per a finestres de calibratge
    var showSystemTestDialog by remember { mutableStateOf(false) }
    var showMicTestDialog by remember { mutableStateOf(false) }

    // Finestres de calibratge d'àudio
    if (showMicTestDialog) {
        // If no available microphone matches the selected id, the window gets the default device
        // label instead of a name.
        MicTestWindow(
            micDeviceId = rState.selectedMicDeviceId,
            selectedSystemDeviceId = rState.selectedSystemDeviceId,
            micDeviceName = rState.availableMicrophones.firstOrNull { it.id == rState.selectedMicDeviceId }?.name ?: stringResource(Res.string.device_default),
            onClose = { showMicTestDialog = false }
        )
    }
    if (showSystemTestDialog) {
        // The system device name is found the same way as the microphone name, with the same
        // default label as fallback.
        SystemTestWindow(
            selectedSystemDeviceId = rState.selectedSystemDeviceId,
            sysDeviceName = rState.availableSystemDevices.firstOrNull { it.id == rState.selectedSystemDeviceId }?.name ?: stringResource(Res.string.device_default),
            onClose = { showSystemTestDialog = false }
        )
    }

    // Finestra de detalls de la transcripció
    if (rState.showDetailsWindow) {
        // The size is fitted to the screen from a 900 by 700 request. It is remembered for as long
        // as the details window stays in composition.
        val detailsWindowSize = remember { fittedWindowSizeForScreen(900, 700) }
        // Closing the window dispatches CloseDetailsWindow rather than changing a local flag, so
        // showDetailsWindow in the view model state decides whether the window exists.
        Window(
            onCloseRequest = { recordVm.dispatch(RecordIntent.CloseDetailsWindow) },
            title = stringResource(Res.string.window_transcription_details_title),
            state = rememberWindowState(
                width = detailsWindowSize.width.dp,
                height = detailsWindowSize.height.dp
            ),
            resizable = true
        ) {
            // The details window content is wrapped in the app theme.
            GarvozoTheme {
                TranscriptionDetailsContent(
                    state = rState,
                    onSpeakerRename = { id: Int, name: String -> recordVm.dispatch(RecordIntent.UpdateSpeakerName(id, name)) },
                    onTogglePartialSummaries = { enabled: Boolean -> recordVm.dispatch(RecordIntent.TogglePartialSummaries(enabled)) },
                    onRequestManualPartial = { recordVm.dispatch(RecordIntent.RequestManualPartial) },
                    onClearSnackbar = { recordVm.dispatch(RecordIntent.ClearSnackbar()) }
                )
            }
        }
    }

    // The effect restarts whenever the text changes. After showSnackbar returns, the message is
    // cleared, so a later identical message changes the key again, from null back to the text.
    LaunchedEffect(keywordsSnackText) {
        keywordsSnackText?.let {
            snackbarHostState.showSnackbar(it)
            keywordsVm.dispatch(KeywordListsIntent.ClearSnackbar)
        }
    }
    // Record messages are held back while the details window is open, because that window is given
    // its own onClearSnackbar. When the window closes, the key changes and any pending message is
    // shown. showSnackbar suspends until the snackbar is dismissed, and only then is the message
    // cleared.
    LaunchedEffect(snackText, rState.showDetailsWindow) {
        if (snackText != null && !rState.showDetailsWindow) {
            snackbarHostState.showSnackbar(snackText)
            // Netejar el missatge després de mostrar-lo
            recordVm.dispatch(RecordIntent.ClearSnackbar())
        }
    }

    // Observar canvis a les deteccions (paraules clau) per mostrar notificacions
    val notifTitleRes = stringResource(Res.string.notification_keyword_title)
    // The templates are resolved here because stringResource cannot be called inside the
    // LaunchedEffect coroutine.
    val notifMsgBaseTpl = stringResource(Res.string.notification_message_base)
    val notifContentSpeakerTpl = stringResource(Res.string.notification_content_speaker)
    val notifContentTextTpl = stringResource(Res.string.notification_content_text)
    val speakerDefaultTpl = stringResource(Res.string.speaker_default_name)

    // The effect is keyed on the list size, so it runs when the list grows or shrinks and on first
    // composition if the list is not empty. Only the last detection is sent. A speakerId of -1
    // uses the plain text template. For example, speaker 2 with no override is named by formatting
    // speakerDefaultTpl with 2, and that name then goes into notifContentSpeakerTpl with the
    // phrase.
    LaunchedEffect(rState.detections.size) {
        rState.detections.lastOrNull()?.let { lastDet ->
            val title = notifTitleRes
            val content = lastDet.speakerId.takeIf { it != -1 }?.let { sId ->
                val speaker = rState.speakerOverrides[sId] ?: String.format(speakerDefaultTpl, sId)
                String.format(notifContentSpeakerTpl, speaker, lastDet.phrase)
            } ?: String.format(notifContentTextTpl, lastDet.phrase)
            // The final message formats the base template with the detected keyword and the
            // content built above.
            onShowNotification(title, String.format(notifMsgBaseTpl, lastDet.keyword, content))
        }
    }

    // Secció seleccionada
    var selectedSection by remember { mutableStateOf("record") }
    // The manager overlay is always composed, and this flag drives its isVisible.
    var showWorkspaceManager by remember { mutableStateOf(false) }
    // This flag records whether the last opener asked to start in create mode. It is passed to the
    // overlay as startCreating.
    var createWorkspaceOnOpen by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxWidth().padding(padding)) {
            Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Barra de navegació principal
                    AppNavigationRail(
                        selectedSection = selectedSection,
                        onSelect = { section -> selectedSection = section },
                        enabled = !rState.isRecording && !isGlobalLoading,
                        userInfo = userInfo,
                        accountInfo = accountInfo,
                        onOpenWorkspaceManager = { createWorkspaceOnOpen = false; showWorkspaceManager = true },
                        onCreateWorkspace = { createWorkspaceOnOpen = true; showWorkspaceManager = true },
                    )

                    // weight(1f) gives the content pane the rest of the row's width beside the
                    // navigation rail.
                    Box(modifier = Modifier.weight(1f)) {
                        // Contingut principal segons la secció seleccionada
                        when (selectedSection) {
                            "record" -> RecordFeatureScreen(
                                recordViewModel = recordVm,
                                keywordListsViewModel = keywordsVm,
                                onShowSystemTestDialog = { showSystemTestDialog = true },
                                onShowMicTestDialog = { showMicTestDialog = true }
                            )
                            "profile" -> ProfileScreen()
                            "keywords" -> KeywordListsScreen()
                            "history" -> HistoryScreen(onUpgrade = { selectedSection = "profile" })
                            "settings" -> SettingsScreen(
                                onNavigateToModelSelection = {
                                    selectedSection = "model_selection"
                                }
                            )
                            "model_selection" -> ModelSelectionScreen(
                                onContinue = { selectedSection = "settings" },
                                allowDelete = true
                            )
                            else -> RecordFeatureScreen(
                                recordVm,
                                keywordsVm,
                                { showSystemTestDialog = true },
                                { showMicTestDialog = true }
                            )
                        }
                    }
                    }
                }

            }
            
            // Overlay de gestor de workspaces
            WorkspaceManagerOverlay(
                isVisible = showWorkspaceManager,
                onClose = { showWorkspaceManager = false },
                startCreating = createWorkspaceOnOpen
            )
        }
    }
}
