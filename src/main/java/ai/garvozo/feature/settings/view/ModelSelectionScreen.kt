/*
 * Shows a picker for the local Whisper models, built from the ModelSelectionState that the
 * injected view model publishes, with one ModelCard drawn for each of five fixed entries. Every
 * user action goes back to the view model as a ModelSelectionIntent dispatch (select, download,
 * delete, save), so the cards keep no state of their own and only mirror the latest state. A card
 * matches the stored selection against a model's name, fileName or id, and the temporary choice
 * wins over the saved one. Deleting takes two steps: the card asks, the screen either shows a
 * snackbar or records a pending model, and a confirmation dialog finally dispatches the delete.
 */
package ai.garvozo.feature.settings.view

import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.settings.viewmodel.ModelSelectionIntent
import ai.garvozo.feature.settings.viewmodel.ModelSelectionState
import ai.garvozo.feature.settings.viewmodel.ModelSelectionViewModel
import ai.garvozo.ui.components.GarvozoAlertDialog
import ai.garvozo.ui.components.GarvozoDialogType
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.tooling.preview.Preview
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.btn_continue
import garvozo.composeapp.generated.resources.cd_gpu_detected
import garvozo.composeapp.generated.resources.gpu_detected_desc
import garvozo.composeapp.generated.resources.gpu_detected_title
import garvozo.composeapp.generated.resources.model_base_badge
import garvozo.composeapp.generated.resources.model_base_desc
import garvozo.composeapp.generated.resources.model_base_title
import garvozo.composeapp.generated.resources.model_delete_blocked_in_use
import garvozo.composeapp.generated.resources.model_delete_confirm
import garvozo.composeapp.generated.resources.model_delete_confirm_body
import garvozo.composeapp.generated.resources.model_delete_confirm_title
import garvozo.composeapp.generated.resources.model_medium_badge
import garvozo.composeapp.generated.resources.model_medium_desc
import garvozo.composeapp.generated.resources.model_medium_title
import garvozo.composeapp.generated.resources.model_professional_badge
import garvozo.composeapp.generated.resources.model_professional_desc
import garvozo.composeapp.generated.resources.model_professional_title
import garvozo.composeapp.generated.resources.model_selection_subtitle
import garvozo.composeapp.generated.resources.model_selection_title
import garvozo.composeapp.generated.resources.model_small_badge
import garvozo.composeapp.generated.resources.model_small_desc
import garvozo.composeapp.generated.resources.model_small_title
import garvozo.composeapp.generated.resources.model_tiny_badge
import garvozo.composeapp.generated.resources.model_tiny_desc
import garvozo.composeapp.generated.resources.model_tiny_title
import garvozo.composeapp.generated.resources.troubleshooting_cancel
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * Hosts the whole picker and passes allowDelete through to every card. onContinue runs in the same
 * click that dispatches SaveSelection, so the caller moves on without waiting for that intent to
 * finish.
 */
@Composable
fun ModelSelectionScreen(
    viewModel: ModelSelectionViewModel = koinInject(),
    onContinue: () -> Unit,
    allowDelete: Boolean = false,
) {
    // collectAsState recomposes the screen on each new state, and the cards below redraw from that
    // same value.
    val state by viewModel.state.collectAsState()
    // The snackbar state and the coroutine scope are remembered so they survive recomposition. The
    // scope is needed because showSnackbar suspends and is called from a plain click callback.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // The message is resolved here because stringResource is composable and cannot be called
    // inside the onDeleteRequest lambda that later shows it.
    val blockedInUseMsg = stringResource(Res.string.model_delete_blocked_in_use)
    // Holds the model waiting for delete confirmation together with its display title. A non-null
    // value shows the dialog at the end of this function, and both dismiss and confirm set it back
    // to null.
    var pendingDelete by remember { mutableStateOf<Pair<WhisperLocalService.WhisperModel, String>?>(null) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The Box lets the snackbar host sit on top of the column, aligned to the bottom, without
        // taking space in the layout.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(Dimens.spacing_l)
            ) {
                // weight(1f) gives the scrolling list all height left over after the button, so
                // the Continue button stays pinned at the bottom however long the list grows.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = stringResource(Res.string.model_selection_title),
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    Text(
                        text = stringResource(Res.string.model_selection_subtitle),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = Dimens.spacing_s, bottom = Dimens.spacing_l)
                    )

                    // Status GPU (si tiene aceleradora)
                    if (state.hasAccelerator) {
                        // The accelerator card appears only when the state reports one. It does
                        // not change which models are offered.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = Dimens.spacing_l),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
                            ),
                            border = BorderStroke(Dimens.border_width, MaterialTheme.colorScheme.primary)
                        ) {
                            Row(
                                modifier = Modifier.padding(Dimens.spacing_m),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Star,
                                    contentDescription = stringResource(Res.string.cd_gpu_detected),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.width(Dimens.spacing_s_plus_extra))
                                Column {
                                    Text(
                                        text = stringResource(Res.string.gpu_detected_title),
                                        style = MaterialTheme.typography.titleSmall,
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                    // When acceleratorName is null, a fixed fallback label is
                                    // passed into the formatted description instead.
                                    Text(
                                        text = stringResource(Res.string.gpu_detected_desc, state.acceleratorName ?: "Aceleradora"),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }

                    // The list is rebuilt on every composition, and its order is the order the
                    // cards appear in. LargeV3Turbo is shown with the professional strings.
                    val modelItems = listOf(
                        ModelUiItem(
                            model = WhisperLocalService.WhisperModel.Tiny,
                            title = stringResource(Res.string.model_tiny_title),
                            description = stringResource(Res.string.model_tiny_desc),
                            badge = stringResource(Res.string.model_tiny_badge)
                        ),
                        ModelUiItem(
                            model = WhisperLocalService.WhisperModel.Base,
                            title = stringResource(Res.string.model_base_title),
                            description = stringResource(Res.string.model_base_desc),
                            badge = stringResource(Res.string.model_base_badge)
                        ),
                        ModelUiItem(
                            model = WhisperLocalService.WhisperModel.Small,
                            title = stringResource(Res.string.model_small_title),
                            description = stringResource(Res.string.model_small_desc),
                            badge = stringResource(Res.string.model_small_badge)
                        ),
                        ModelUiItem(
                            model = WhisperLocalService.WhisperModel.Medium,
                            title = stringResource(Res.string.model_medium_title),
                            description = stringResource(Res.string.model_medium_desc),
                            badge = stringResource(Res.string.model_medium_badge)
                        ),
                        ModelUiItem(
                            model = WhisperLocalService.WhisperModel.LargeV3Turbo,
                            title = stringResource(Res.string.model_professional_title),
                            description = stringResource(Res.string.model_professional_desc),
                            badge = stringResource(Res.string.model_professional_badge)
                        )
                    )

                    modelItems.forEach { item ->
                        val currentSelection = state.selectedModel
                        // Only the saved selectedModel is checked here, not
                        // temporarySelectedModel, so delete blocking follows the saved choice,
                        // while ModelCard's highlight follows the temporary one.
                        val isCurrentlySelected = currentSelection == item.model.name ||
                                currentSelection == item.model.fileName ||
                                currentSelection == item.model.id
                        // Each callback wraps the model the card hands back in the matching
                        // intent, so selecting and downloading never go past the view model.
                        ModelCard(
                            item = item,
                            state = state,
                            onSelectKey = { viewModel.dispatch(ModelSelectionIntent.SelectModel(it)) },
                            onDownload = { viewModel.dispatch(ModelSelectionIntent.DownloadModel(it)) },
                            allowDelete = allowDelete,
                            onDeleteRequest = {
                                if (isCurrentlySelected) {
                                    // A model that counts as selected cannot be deleted: the click
                                    // only shows the blocked message and opens no dialog.
                                    coroutineScope.launch { snackbarHostState.showSnackbar(blockedInUseMsg) }
                                } else {
                                    // For example, requesting delete on Small stores the pair
                                    // (Small, its title), and the confirmation dialog below then
                                    // appears with that title in its body.
                                    pendingDelete = item.model to item.title
                                }
                            }
                        )
                        Spacer(Modifier.height(Dimens.spacing_s_plus_extra))
                    }
                }

                // Continue stays disabled until a temporary choice exists, even when a saved
                // selectedModel is already present.
                val canContinue = state.temporarySelectedModel != null
                // Dispatching SaveSelection before onContinue puts the save request into the view
                // model before the caller leaves this screen.
                Button(
                    onClick = {
                        // Confirmar cambio
                        viewModel.dispatch(ModelSelectionIntent.SaveSelection)
                        onContinue()
                    },
                    enabled = canContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spacing_l),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Text(stringResource(Res.string.btn_continue))
                }
            }

            // The snackbar host is placed inside the Box so snackbars overlay the bottom of the
            // screen above the Continue button area.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }

    // The dialog is composed outside the Surface whenever pendingDelete is set. The pair is
    // destructured so the title goes into the body text and the model goes into DeleteModel on
    // confirm.
    pendingDelete?.let { (model, title) ->
        GarvozoAlertDialog(
            title = stringResource(Res.string.model_delete_confirm_title),
            message = stringResource(Res.string.model_delete_confirm_body, title),
            type = GarvozoDialogType.Warning,
            onDismiss = { pendingDelete = null },
            onConfirm = {
                viewModel.dispatch(ModelSelectionIntent.DeleteModel(model))
                pendingDelete = null
            },
            confirmText = stringResource(Res.string.model_delete_confirm),
            dismissText = stringResource(Res.string.troubleshooting_cancel)
        )
    }
}

/**
 * Draws a single model row from the shared state, looking up progress, download flags and
 * downloaded status by the model's enum name. It calls back only through the given lambdas, and
 * onDeleteRequest defaults to a no-op for callers that never allow deletion.
 */
@Composable
fun ModelCard(
    item: ModelUiItem,
    state: ModelSelectionState,
    onSelectKey: (WhisperLocalService.WhisperModel) -> Unit,
    onDownload: (WhisperLocalService.WhisperModel) -> Unit,
    allowDelete: Boolean = false,
    onDeleteRequest: () -> Unit = {}
) {
    // The badge shows only on the model the state recommends; the other cards hide their badge
    // text.
    val isRecommended = state.recommendedModel == item.model
    // The temporary choice overrides the saved one. For example, with no temporary choice and a
    // saved value equal to Base.name, only the Base card counts as selected.
    val selection = state.temporarySelectedModel ?: state.selectedModel
    val isSelected = selection == item.model.name ||
            selection == item.model.fileName ||
            selection == item.model.id
    // A model missing from the progress map counts as 0. A model missing from the isDownloading
    // map counts as not downloading.
    val progress = state.downloadProgress[item.model.name] ?: 0f
    val isDownloading = state.isDownloading[item.model.name] == true
    // A model also counts as downloaded once its progress reaches 1, even before downloadedModels
    // lists it. Progress 1.0 for Small therefore turns on selection for Small right away.
    val isDownloaded = state.downloadedModels.contains(item.model.name) || progress >= 1f

    // The background colour marks the selected card, using the same isSelected result as the radio
    // button.
    Surface(
        shape = RoundedCornerShape(Dimens.corner_radius_medium),
        color = if (isSelected) ai.garvozo.ui.theme.CardSurface else ai.garvozo.ui.theme.Section,
        tonalElevation = 0.dp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner_radius_medium))
            .clickable {
                // Taps on a card that is not downloaded do nothing. Downloading starts only from
                // the download icon button.
                if (isDownloaded || progress >= 1f) {
                    onSelectKey(item.model)
                }
            }
    ) {
        Column(
            modifier = Modifier.padding(Dimens.spacing_m)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = item.title,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The badge pill and its spacer are added only for the recommended model.
                        if (isRecommended) {
                            Spacer(Modifier.width(Dimens.spacing_s_plus_extra))
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                            ) {
                                Text(
                                    text = item.badge,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(Dimens.spacing_xs))

                    Text(
                        text = item.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // The trailing control follows a fixed order: a running download shows progress,
                // otherwise a downloaded model shows the radio button and optional delete,
                // otherwise the size and a download button are shown.
                if (isDownloading) {
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(Dimens.size_m)
                    )
                } else if (isDownloaded) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (allowDelete) {
                            // The delete button appears only when the screen allows deletion, and
                            // it just reports the request; whether a delete happens is decided by
                            // the screen.
                            IconButton(onClick = onDeleteRequest, content = ComposableSingletonsModelSelectionScreenKt.deleteModelIcon)
                        }
                        // The radio button selects through the same onSelectKey path as tapping
                        // the card.
                        RadioButton(
                            selected = isSelected,
                            onClick = { onSelectKey(item.model) }
                        )
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Download size shown includes the diarization model
                        val diarizationSize = 106
                        // The size label adds 106 to the model's sizeMb, so a model with sizeMb
                        // 200 shows "306 MB".
                        Text(
                            text = "${item.model.sizeMb + diarizationSize} MB",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Download passes this card's model to the callback, and the screen turns
                        // it into a DownloadModel intent.
                        IconButton(onClick = { onDownload(item.model) }, content = ComposableSingletonsModelSelectionScreenKt.downloadIcon)
                    }
                }
            }

            // The full-width bar and percentage appear only while downloading, below the row that
            // already shows the circular indicator.
            if (isDownloading) {
                Spacer(Modifier.height(Dimens.spacing_s))

                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(Dimens.spacing_xs)
                )

                // The percentage is truncated, not rounded, so progress 0.456 shows "45%".
                Text(
                    text = "${(progress * 100).toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/**
 * Preview of a Tiny card with nothing downloaded and no progress, so it shows the size label and
 * the download button.
 */
@Preview
@Composable
private fun ModelCardNotDownloadedPreview() {
    GarvozoTheme {
        ModelCard(
            item = ModelUiItem(
                model = WhisperLocalService.WhisperModel.Tiny,
                title = "",
                description = "",
                badge = ""
            ),
            state = ModelSelectionState(
                selectedModel = "",
                downloadProgress = emptyMap(),
                isDownloading = emptyMap(),
                downloadedModels = emptySet(),
                recommendedModel = null,
                hasAccelerator = false,
                acceleratorName = null,
                temporarySelectedModel = null
            ),
            onSelectKey = {},
            onDownload = {}
        )
    }
}

/**
 * Preview of a Base card that is both saved as selected and listed as downloaded, so the radio
 * button is checked. No delete button appears because allowDelete keeps its default of false.
 */
@Preview
@Composable
private fun ModelCardDownloadedSelectedPreview() {
    GarvozoTheme {
        ModelCard(
            item = ModelUiItem(
                model = WhisperLocalService.WhisperModel.Base,
                title = "",
                description = "",
                badge = ""
            ),
            state = ModelSelectionState(
                selectedModel = WhisperLocalService.WhisperModel.Base.name,
                downloadProgress = emptyMap(),
                isDownloading = emptyMap(),
                downloadedModels = setOf(WhisperLocalService.WhisperModel.Base.name),
                recommendedModel = null,
                hasAccelerator = false,
                acceleratorName = null,
                temporarySelectedModel = null
            ),
            onSelectKey = {},
            onDownload = {}
        )
    }
}

/**
 * Preview of a Small card halfway through a download: progress 0.5 with isDownloading true shows
 * the circular indicator, the linear bar and "50%".
 */
@Preview
@Composable
private fun ModelCardDownloadingPreview() {
    GarvozoTheme {
        ModelCard(
            item = ModelUiItem(
                model = WhisperLocalService.WhisperModel.Small,
                title = "",
                description = "",
                badge = ""
            ),
            state = ModelSelectionState(
                selectedModel = "",
                downloadProgress = mapOf(WhisperLocalService.WhisperModel.Small.name to 0.5f),
                isDownloading = mapOf(WhisperLocalService.WhisperModel.Small.name to true),
                downloadedModels = emptySet(),
                recommendedModel = null,
                hasAccelerator = false,
                acceleratorName = null,
                temporarySelectedModel = null
            ),
            onSelectKey = {},
            onDownload = {}
        )
    }
}
