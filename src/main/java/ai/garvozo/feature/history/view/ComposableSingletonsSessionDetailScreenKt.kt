/*
 * Holds two icon lambdas, one for export and one for back, each built once as an object value and
 * given a localized content description for screen readers.
 */
package ai.garvozo.feature.history.view

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.cd_back
import garvozo.composeapp.generated.resources.export_dialog_title
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsSessionDetailScreenKt {
  /**
   * The export icon reuses the export dialog's title string as its description.
   */
  val exportIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.FileDownload, contentDescription = stringResource(Res.string.export_dialog_title))
  }

  /**
   * The auto-mirrored arrow flips for right-to-left layouts.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.cd_back))
  }
}
