package ai.garvozo.feature.workspace.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
import garvozo.composeapp.generated.resources.cd_workspace_close_manager
import garvozo.composeapp.generated.resources.workspace_cannot_delete_last
import garvozo.composeapp.generated.resources.workspace_color_label
import garvozo.composeapp.generated.resources.workspace_create_cta
import garvozo.composeapp.generated.resources.workspace_delete_title
import garvozo.composeapp.generated.resources.workspace_manager_subtitle
import garvozo.composeapp.generated.resources.workspace_manager_title
import garvozo.composeapp.generated.resources.workspace_name_hint
import org.jetbrains.compose.resources.stringResource

/**
 * Each val here is created once, on first use of the object, so every caller gets the same lambda
 * instance rather than a new one per call.
 */
internal object `ComposableSingletons$WorkspaceManagerOverlayKt` {
  val `lambda$147722795`: @Composable () -> Unit = {
    Column {
      Text(
        text = stringResource(Res.string.workspace_manager_title),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
      )
      Text(
        text = stringResource(Res.string.workspace_manager_subtitle),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
      )
    }
  }

  /**
   * Unlike the other Close icons here, this one has a description, since no text sits beside it to
   * name the action.
   */
  val `lambda$-1783708277`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(Res.string.cd_workspace_close_manager)
    )
  }

  /**
   * The icon has no description because the text after it in the same row names the action.
   */
  val `lambda$-775347536`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null,
      modifier = Modifier.size(Dimens.icon_size_medium)
    )
    Spacer(modifier = Modifier.width(Dimens.spacing_s))
    Text(text = stringResource(Res.string.workspace_create_cta))
  }

  val `lambda$1790400934`: @Composable () -> Unit = {
    Text(text = stringResource(Res.string.workspace_name_hint))
  }

  val `lambda$-571446658`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(Res.string.action_cancel))
  }

  /**
   * Same create label as the Add variant, but with a Check icon.
   */
  val `lambda$1279303403`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = null,
      modifier = Modifier.size(Dimens.icon_size_medium)
    )
    Spacer(modifier = Modifier.width(Dimens.spacing_s))
    Text(text = stringResource(Res.string.workspace_create_cta))
  }

  val `lambda$-729885817`: @Composable () -> Unit = {
    Text(text = stringResource(Res.string.workspace_color_label))
  }

  val `lambda$1453379305`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Check, contentDescription = null)
  }

  val `lambda$-501170926`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = null)
  }

  val `lambda$-1830345472`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
  }

  val `lambda$1289652513`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = null)
  }

  val `lambda$236599635`: @Composable () -> Unit = {
    Text(text = stringResource(Res.string.workspace_cannot_delete_last))
  }

  /**
   * PlainTooltip and TooltipScope are experimental in Material3, so this opt-in is required for
   * the code to compile.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  val `lambda$576040833`: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(content = `lambda$236599635`)
  }

  val `lambda$-1529421177`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = null)
  }

  // Disabled delete button tinted with the error color.
  val `lambda$-415359383`: @Composable () -> Unit = {
    IconButton(
      onClick = {},
      enabled = false,
      colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.error),
      content = `lambda$-1529421177`
    )
  }

  val `lambda$1907498012`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(Res.string.action_cancel))
  }

  val `lambda$-1609608073`: @Composable () -> Unit = {
    Text(text = stringResource(Res.string.workspace_delete_title))
  }

  val `lambda$1263646043`: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(16.dp)) {
      // firstOrNull returns null on an empty palette, which makes this preview the same as the
      // no-selection one below.
      val selectedColor = WorkspacePalette.firstOrNull()
      // The callback ignores its argument, so the selected color never changes in this preview.
      val onColorSelected: (String?) -> Unit = {it: String? ->
      }
      ColorPickerRow(selectedColor, onColorSelected)
    }
  }

  val `lambda$1571661102`: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(16.dp)) {
      // A null selection shows the row with no color chosen.
      val selectedColor = null
      val onColorSelected: (String?) -> Unit = {it: String? ->
      }
      ColorPickerRow(selectedColor, onColorSelected)
    }
  }
}
