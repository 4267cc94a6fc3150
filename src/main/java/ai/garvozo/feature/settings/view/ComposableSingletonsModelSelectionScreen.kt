/*
 * Holds ready-made composable lambdas for the model-selection settings screen: button and badge
 * text, action icons, and ModelCard previews. Each is a val in an object, so every caller reuses
 * one lambda instance instead of building a new one at each composition. The preview lambdas pair
 * a ModelUiItem with a ModelSelectionState set up for one card state and pass empty callbacks, so
 * taps in a preview do nothing.
 */
package ai.garvozo.feature.settings.view

import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.settings.viewmodel.ModelSelectionState
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.btn_save
import garvozo.composeapp.generated.resources.model_delete_action
import garvozo.composeapp.generated.resources.recommended_badge
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsModelSelectionScreenKt {

	/**
	 * Declared with a RowScope receiver, so it can only be invoked inside a row scope, such as a
	 * button's content slot.
	 */
	internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
		Text(text = stringResource(Res.string.btn_save))
	}

	/**
	 * Themed by the primary color and a bolded labelMedium copy, so it follows the active
	 * MaterialTheme.
	 */
	internal val recommendedBadge: @Composable () -> Unit = {
		Text(
			text = stringResource(Res.string.recommended_badge),
			modifier = Modifier
				.padding(horizontal = Dimens.spacing_s_plus_extra, vertical = Dimens.spacing_xs),
			style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
			color = MaterialTheme.colorScheme.primary,
		)
	}

	/**
	 * The content description comes from a string resource, so screen readers announce the
	 * localized delete action.
	 */
	internal val deleteModelIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Delete,
			contentDescription = stringResource(Res.string.model_delete_action),
			tint = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}

	/**
	 * This description is a fixed literal, unlike the resource-backed text elsewhere here.
	 */
	internal val downloadIcon: @Composable () -> Unit = {
		Icon(imageVector = Icons.Default.Download, contentDescription = "Download")
	}

	/**
	 * Fixed padding and a 480 dp width give every preview the same frame.
	 */
	internal val recommendedModelCardPreview: @Composable () -> Unit = {
		Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
			// The state marks Base as recommended, matching the item's model, with nothing
			// downloaded or selected.
			ModelCard(
				ModelUiItem(
					WhisperLocalService.WhisperModel.Base,
					"Base",
					"142 MB · Recomendado para transcrições em geral",
					"",
				),
				ModelSelectionState(
					recommendedModel = WhisperLocalService.WhisperModel.Base,
				),
				{},
				{},
			)
		}
	}

	/**
	 * Entries are keyed by the name string "Small", so this item counts as both downloaded and
	 * selected.
	 */
	internal val selectedModelCardPreview: @Composable () -> Unit = {
		Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
			ModelCard(
				ModelUiItem(
					WhisperLocalService.WhisperModel.Small,
					"Small",
					"466 MB · Mais preciso, mais lento",
					"",
				),
				ModelSelectionState(
					downloadedModels = setOf("Small"),
					selectedModel = "Small",
				),
				{},
				{},
			)
		}
	}

	/**
	 * Medium is flagged as downloading with a 0.42f progress value under the same "Medium" key.
	 */
	internal val downloadingModelCardPreview: @Composable () -> Unit = {
		Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
			ModelCard(
				ModelUiItem(
					WhisperLocalService.WhisperModel.Medium,
					"Medium",
					"1500 MB · Alta precisão",
					"",
				),
				ModelSelectionState(
					isDownloading = mapOf("Medium" to true),
					downloadProgress = mapOf("Medium" to 0.42f),
				),
				{},
				{},
			)
		}
	}
}
