package ai.garvozo.feature.export

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.export_dialog_cancel
import garvozo.composeapp.generated.resources.export_dialog_confirm
import garvozo.composeapp.generated.resources.export_dialog_title
import org.jetbrains.compose.resources.stringResource

/** Lambdas composáveis compartilhadas pelo diálogo de exportação e pelas suas pré-visualizações. */
internal object ComposableSingletonsExportDialogKt {
    /**
     * The RowScope receiver lets this label fill a row-scoped slot. The text is read through
     * stringResource, so it follows the current resource environment.
     */
    internal val confirmButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.export_dialog_confirm))
    }

    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.export_dialog_cancel))
    }

    internal val dialogTitle: @Composable (() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.export_dialog_title))
    }

    /** O diálogo de exportação com callbacks vazios. */
    internal val exportDialogPreview: @Composable (() -> Unit) = @Composable {
        // Both callbacks are no-ops: the first takes no arguments, the second takes two and
        // ignores them. Interacting with this dialog has no effect outside it.
        ExportDialog({ }, { _, _ -> })
    }

    /** Uma opção de seção (checkbox) dentro de um Box com padding e largura fixa. */
    internal val checkedSectionPreview: @Composable (() -> Unit) = @Composable {
        // The four option lambdas share this 16.dp padding and 320.dp width, so they render at the
        // same size.
        Box(modifier = Modifier.padding(16.dp).width(320.dp)) {
            // The checked and unchecked pair covers both states. Since onCheckedChange does nothing and
            // checked is constant, tapping never changes the state.
            SectionCheckbox(
                label = "Resumo executivo",
                checked = true,
                onCheckedChange = {},
            )
        }
    }

    internal val uncheckedSectionPreview: @Composable (() -> Unit) = @Composable {
        Box(modifier = Modifier.padding(16.dp).width(320.dp)) {
            SectionCheckbox(
                label = "Transcri\u00e7\u00e3o completa",
                checked = false,
                onCheckedChange = {},
            )
        }
    }

    /** Uma opção de formato (radio) dentro de um Box com padding e largura fixa. */
    internal val selectedFormatPreview: @Composable (() -> Unit) = @Composable {
        Box(modifier = Modifier.padding(16.dp).width(320.dp)) {
            // The selected and unselected formats are shown side by side. onClick does nothing,
            // so the selection stays fixed.
            FormatRadio(
                label = "PDF",
                selected = true,
                onClick = {},
            )
        }
    }

    internal val unselectedFormatPreview: @Composable (() -> Unit) = @Composable {
        Box(modifier = Modifier.padding(16.dp).width(320.dp)) {
            FormatRadio(
                label = "Markdown",
                selected = false,
                onClick = {},
            )
        }
    }
}
