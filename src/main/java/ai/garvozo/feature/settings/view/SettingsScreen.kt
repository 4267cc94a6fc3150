/*
 * Builds the settings screen from the view model's state and sends each change back to it as an
 * intent. The About and Troubleshooting sections call the update service, the auth repository and
 * TroubleshootingActions directly. Toggles and pickers hold no selection of their own, so a new
 * value shows only once the view model publishes it. Troubleshooting goes from a click, to a check
 * of isProcessingLocal, to a confirmation dialog held in confirming, to runTroubleshooting, which
 * runs the file actions off the main thread and reports failures in the snackbar.
 */
package ai.garvozo.feature.settings.view

import ai.garvozo.auth.AuthRepository
import ai.garvozo.config.AppConfig
import ai.garvozo.feature.settings.TroubleshootingActions
import ai.garvozo.feature.settings.viewmodel.LanguageUiModel
import ai.garvozo.feature.settings.viewmodel.SettingsIntent
import ai.garvozo.feature.settings.viewmodel.SettingsViewModel
import ai.garvozo.ui.components.GarvozoAlertDialog
import ai.garvozo.ui.components.GarvozoDialogType
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.update.UpdateCheckService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.label_local_model
import garvozo.composeapp.generated.resources.nav_keywords
import garvozo.composeapp.generated.resources.nav_settings
import garvozo.composeapp.generated.resources.settings_about_check_button
import garvozo.composeapp.generated.resources.settings_about_version_label
import garvozo.composeapp.generated.resources.settings_about_version_value
import garvozo.composeapp.generated.resources.sys_test_retry
import garvozo.composeapp.generated.resources.troubleshooting_cancel
import garvozo.composeapp.generated.resources.update_snackbar_message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/** The troubleshooting actions, each asked for with a confirmation. */
private enum class Troubleshooting(val title: String, val message: String) {
    /**
     * Declaration order is the display order in the Troubleshooting section, and each title is
     * also the confirm button text of its dialog.
     */
    EngineBinary("Delete the local engine", "The local transcription engine is removed from this computer."),
    Models("Delete all models", "Every downloaded transcription model is removed from this computer."),
    Settings("Reset settings", "Every setting goes back to its default."),
    /**
     * runTroubleshooting handles this entry apart from the others, and it gets no failure snackbar
     * there.
     */
    Account("Delete account", "You are signed out, the account data kept on this computer is removed, and the app quits."),
}

/**
 * Keyword alerts, summary languages, the local model, telemetry, About with the update check, and
 * troubleshooting. Troubleshooting is blocked while local processing runs.
 */
@Composable
fun SettingsScreen(
    onNavigateToModelSelection: () -> Unit,
    viewModel: SettingsViewModel = koinInject(),
) {
    // Collected as Compose state, so each new state from the view model recomposes the screen, and
    // click lambdas read the latest value when they run.
    val state by viewModel.state.collectAsState()
    val authRepository = koinInject<AuthRepository>()
    val updateService = koinInject<UpdateCheckService>()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Stays true from the tap until code holding this state clears it, keeping the check button
    // disabled meanwhile; this flag and lastCheckedMs last only while the screen is composed.
    val checking = remember { mutableStateOf(false) }
    val lastCheckedMs = remember { mutableStateOf(0L) }
    // Non-null while the confirmation dialog at the bottom is showing for that action.
    var confirming by remember { mutableStateOf<Troubleshooting?>(null) }

    // Read during composition because stringResource is composable and can't be called inside the
    // update-check coroutine.
    val updateAvailableFmt = stringResource(Res.string.update_snackbar_message)
    val blockMessage = "Wait for local processing to finish first."
    val actionFailedMsg = "The action could not be completed."

    fun runTroubleshooting(action: Troubleshooting) {
        scope.launch {
            // Account takes its own path to troubleshootingDeleteAccount and skips both the IO
            // block and the failure snackbar below.
            if (action == Troubleshooting.Account) return@launch troubleshootingDeleteAccount(authRepository)
            // The file actions run on the IO dispatcher and their Boolean is read as success. The
            // else branch only ever sees Settings, since Account returned above.
            val ok = withContext(Dispatchers.IO) {
                when (action) {
                    Troubleshooting.EngineBinary -> TroubleshootingActions.deleteLocalEngineBinary()
                    Troubleshooting.Models -> TroubleshootingActions.deleteAllModels()
                    else -> TroubleshootingActions.deleteSettingsDataStore()
                }
            }
            // Only a false result shows a message; success is silent.
            if (!ok) troubleshootingActionFailedSnackbar(snackbarHostState, actionFailedMsg)
        }
    }

    // The snackbar host belongs to this Scaffold, so the update-check, blocked and failed-action
    // messages from this screen all appear here.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Dimens.spacing_l),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing_l),
        ) {
            Text(stringResource(Res.string.nav_settings), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

            SettingsSection(stringResource(Res.string.nav_keywords)) {
                SettingsTile("Keyword notifications", Icons.Default.Notifications, state.keywordNotificationsEnabled) {
                    viewModel.dispatch(SettingsIntent.ToggleKeywordNotifications(it))
                }
                SettingsTile("Keyword sound", Icons.Default.VolumeUp, state.keywordSoundEnabled) {
                    viewModel.dispatch(SettingsIntent.ToggleKeywordSound(it))
                }
            }

            SettingsSection("Summaries") {
                when {
                    // Loading wins over an error: while isLoading is true the error row is not
                    // shown, even if hasError is set.
                    state.isLoading -> Box(Modifier.fillMaxWidth().padding(Dimens.spacing_m), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(Dimens.size_m))
                    }
                    state.hasError -> Row(Modifier.padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
                        Text("The languages could not be loaded.", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                        // Retry only dispatches an intent; how the loading and error flags change
                        // is up to the view model.
                        TextButton(onClick = { viewModel.dispatch(SettingsIntent.RetryLoadLanguages) }) {
                            Text(stringResource(Res.string.sys_test_retry))
                        }
                    }
                    else -> {
                        // Both pickers share one option list, and each sends the picked code,
                        // which may be null, through its own intent.
                        LanguageSelectionItem("Context summary language", state.languageUiModels, state.contextSummaryLanguage) {
                            viewModel.dispatch(SettingsIntent.SetContextSummaryLanguage(it))
                        }
                        LanguageSelectionItem("Final summary language", state.languageUiModels, state.finalSummaryLanguage) {
                            viewModel.dispatch(SettingsIntent.SetFinalSummaryLanguage(it))
                        }
                    }
                }
            }

            // The row only navigates; the model is chosen on the screen behind
            // onNavigateToModelSelection.
            SettingsSection(stringResource(Res.string.label_local_model)) {
                ListItem(
                    headlineContent = { Text(stringResource(Res.string.label_local_model)) },
                    leadingContent = { Icon(Icons.Default.Settings, null, tint = MaterialTheme.colorScheme.primary) },
                    trailingContent = { Icon(Icons.Default.ChevronRight, null) },
                    modifier = Modifier.clickable(onClick = onNavigateToModelSelection),
                )
            }

            SettingsSection("Privacy") {
                SettingsTile("Share anonymous usage data", Icons.Default.BarChart, state.telemetryEnabled) {
                    viewModel.dispatch(SettingsIntent.ToggleTelemetry(it))
                }
            }

            SettingsSection("About") {
                ListItem(
                    headlineContent = { Text(stringResource(Res.string.settings_about_version_label)) },
                    supportingContent = {
                        // The resource holds a format pattern that takes the app version.
                        val localizedFormat = stringResource(Res.string.settings_about_version_value).format(AppConfig.appVersion)
                        Text(
                            localizedFormat,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    },
                    leadingContent = { Icon(Icons.Default.SystemUpdate, null, tint = MaterialTheme.colorScheme.primary) },
                    trailingContent = {
                        OutlinedButton(
                            enabled = !checking.value,
                            onClick = {
                                checking.value = true
                                scope.launch {
                                    // Receives the update-available pattern, the failure and
                                    // up-to-date texts, the snackbar host and both remembered
                                    // states; checking was set to true before the launch, so the
                                    // button is already disabled on the next frame.
                                    aboutSectionCheckUpdate(
                                        updateService, updateAvailableFmt, "The update check failed.", "You have the latest version.",
                                        snackbarHostState, lastCheckedMs, checking,
                                    )
                                }
                            },
                        ) { Text(stringResource(Res.string.settings_about_check_button)) }
                    },
                )
            }

            SettingsSection("Troubleshooting") {
                // One row per enum entry, in declaration order.
                Troubleshooting.entries.forEach { action ->
                    ListItem(
                        headlineContent = { Text(action.title) },
                        supportingContent = { Text(action.message, style = MaterialTheme.typography.bodySmall) },
                        modifier = Modifier.clickable {
                            // The processing flag is read at click time. While it is true no
                            // dialog opens, and settingsScreenBlockedSnackbar is called with the
                            // block message instead.
                            if (state.isProcessingLocal) scope.launch { settingsScreenBlockedSnackbar(snackbarHostState, blockMessage) }
                            else confirming = action
                        },
                    )
                }
            }
        }
    }

    // Confirming clears confirming first and then starts the action, so the dialog is gone while
    // the action runs; Cancel only clears it.
    confirming?.let { action ->
        GarvozoAlertDialog(
            title = action.title,
            message = action.message,
            type = GarvozoDialogType.Warning,
            onDismiss = { confirming = null },
            onConfirm = { confirming = null; runTroubleshooting(action) },
            confirmText = action.title,
            dismissText = stringResource(Res.string.troubleshooting_cancel),
        )
    }
}

/**
 * Puts a primary-coloured title over a rounded, tonally raised surface, and stacks the content in
 * a Column with no spacing of its own.
 */
@Composable
fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = Dimens.elevation_small, modifier = Modifier.fillMaxWidth()) {
            Column { content() }
        }
    }
}

/**
 * Stateless: a tap on the row and a flip of the switch both call onToggle, the row with the
 * negation of checked. For example, when checked is true a row tap sends false, and the switch
 * moves only once the caller feeds the new value back.
 */
@Composable
fun SettingsTile(title: String, icon: ImageVector, checked: Boolean, onToggle: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.primary) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onToggle) },
        modifier = Modifier.clickable { onToggle(!checked) },
    )
}

/** A picker over [options]; a null code is the system default. */
@Composable
fun LanguageSelectionItem(label: String, options: List<LanguageUiModel>, selectedCode: String?, onSelect: (String?) -> Unit) {
    // Only the menu's open flag is local; the selection is worked out from selectedCode on each
    // recomposition.
    var expanded by remember { mutableStateOf(false) }
    // An unknown code falls back to the first option, and an empty list leaves selected null, so
    // the button label is empty. With the preview's options, a code of "fr" would show
    // "Português".
    val selected = options.firstOrNull { it.code == selectedCode } ?: options.firstOrNull()
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = {
            Box {
                TextButton(onClick = { expanded = true }) { Text(selected?.displayName.orEmpty()) }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Picking an option closes the menu before calling back, and an option whose
                    // code is null sends null.
                    options.forEach { option ->
                        DropdownMenuItem(text = { Text(option.displayName) }, onClick = { expanded = false; onSelect(option.code) })
                    }
                }
            }
        },
    )
}

/**
 * Previews a section with placeholder text in a box 480 dp wide.
 */
@Preview
@Composable
private fun SettingsSectionPreview() {
    Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
        SettingsSection("Categoria") {
            Text(
                "Conteúdo da seção de configurações.",
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}

@Preview
@Composable
private fun SettingsTilePreview() {
    Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
        // The empty callback means toggling this sample changes nothing.
        SettingsTile(
            "Notificações de keywords",
            Icons.Default.Notifications,
            true,
            {}
        )
    }
}

/**
 * With "pt-BR" selected the button shows "Português (BR)"; the first option has a null code, which
 * stands for the system default.
 */
@Preview
@Composable
private fun LanguageSelectionItemPreview() {
    Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
        LanguageSelectionItem(
            "Idioma do app",
            listOf(
                LanguageUiModel(null, "Português"),
                LanguageUiModel("pt-BR", "Português (BR)"),
                LanguageUiModel("en", "English")
            ),
            "pt-BR",
            {}
        )
    }
}
