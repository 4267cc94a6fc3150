/*
 * Holds fixed pieces of record-screen UI as composable lambdas stored once in a singleton: dialog
 * button labels, recording start and stop icons, audio test icons and a tooltip. Each field is a
 * JVM static through @JvmField, so callers pass the same lambda instance on every composition
 * instead of building a new one. Lambdas with a RowScope receiver fit the content slot of
 * Material3 buttons, and the TooltipScope one fits a tooltip slot. Strings resolve through
 * stringResource only when a lambda is composed, so they follow the current locale's resources.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.cd_start_recording
import garvozo.composeapp.generated.resources.cd_stop_recording
import garvozo.composeapp.generated.resources.dialog_ok
import garvozo.composeapp.generated.resources.label_keyword_list
import garvozo.composeapp.generated.resources.record_mic_local_tooltip
import garvozo.composeapp.generated.resources.record_test_mic_btn_desc
import garvozo.composeapp.generated.resources.record_test_sys_btn_desc
import garvozo.composeapp.generated.resources.record_warning_mac_dnd_btn_settings
import garvozo.composeapp.generated.resources.record_warning_mac_dnd_title
import garvozo.composeapp.generated.resources.view_transcription_details
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the record feature screen.
internal object ComposableSingletonsRecordFeatureScreen {
  /**
   * Renders the same text as dialogOkButtonLambda, but the two are separate fields, so editing one
   * leaves the other unchanged.
   */
  @JvmField
  val dialogOkTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(Res.string.dialog_ok)
    )
  }

  @JvmField
  val keywordListLabelLambda: @Composable () -> Unit = {
    Text(
      text = stringResource(Res.string.label_keyword_list),
      style = MaterialTheme.typography.titleMedium
    )
  }

  @JvmField
  val dialogOkButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(Res.string.dialog_ok)
    )
  }

  @JvmField
  val macDndSettingsButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(Res.string.record_warning_mac_dnd_btn_settings)
    )
  }

  /**
   * The content description is null because the title shown beside it carries the meaning, so
   * screen readers skip the icon.
   */
  @JvmField
  val warningIconLambda: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Warning,
      contentDescription = null,
      modifier = Modifier.size(Dimens.size_xl),
      tint = MaterialTheme.colorScheme.tertiary
    )
  }

  @JvmField
  val macDndTitleLambda: @Composable () -> Unit = {
    Text(
      text = stringResource(Res.string.record_warning_mac_dnd_title),
      style = MaterialTheme.typography.titleLarge
    )
  }

  /**
   * Tinted with the error colour and labelled for accessibility, because the icon alone is the
   * whole content of the stop button.
   */
  @JvmField
  val stopRecordingButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Stop,
      contentDescription = stringResource(Res.string.cd_stop_recording),
      modifier = Modifier.size(Dimens.size_xxxl),
      tint = MaterialTheme.colorScheme.error
    )
  }

  /**
   * The icon has no description because the text after it already names the action, and the spacer
   * keeps the two apart.
   */
  @JvmField
  val transcriptionDetailsButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Visibility,
      contentDescription = null,
      modifier = Modifier.size(Dimens.icon_size_large)
    )
    Spacer(Modifier.width(Dimens.spacing_s))
    Text(
      text = stringResource(Res.string.view_transcription_details)
    )
  }

  @JvmField
  val micLocalTooltipLambda: @Composable () -> Unit = {
    Text(
      text = stringResource(Res.string.record_mic_local_tooltip)
    )
  }

  /**
   * Reads micLocalTooltipLambda at composition time rather than during object setup, so
   * declaration order in this object does not matter and the tooltip text stays defined in one
   * field.
   */
  @JvmField
  val micLocalTooltipBoxLambda: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(
      content = micLocalTooltipLambda
    )
  }

  @JvmField
  val testMicButtonIconLambda: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Build,
      contentDescription = stringResource(Res.string.record_test_mic_btn_desc)
    )
  }

  @JvmField
  val testSystemButtonIconLambda: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.VolumeUp,
      contentDescription = stringResource(Res.string.record_test_sys_btn_desc)
    )
  }

  /**
   * The onPrimary tint is the colour scheme's content colour for primary surfaces.
   */
  @JvmField
  val startRecordingButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Mic,
      contentDescription = stringResource(Res.string.cd_start_recording),
      modifier = Modifier.size(Dimens.size_xxxl),
      tint = MaterialTheme.colorScheme.onPrimary
    )
  }
}
