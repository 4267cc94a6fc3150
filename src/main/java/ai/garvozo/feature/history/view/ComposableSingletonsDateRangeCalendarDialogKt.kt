/*
 * Keeps the dialog's button labels and previews as composable lambda values in one object, so each
 * lambda is built once, when the object is initialized, and the same instance is reused wherever
 * it is passed. The three label lambdas take a RowScope receiver, which lets them fill a button's
 * content slot, and each draws one Text from a localized string resource. The two previews call
 * DateRangeCalendarDialog with empty or filled initial dates and callbacks that do nothing.
 */
package ai.garvozo.feature.history.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.datetime.LocalDate
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
import garvozo.composeapp.generated.resources.history_clear_date_filter
import garvozo.composeapp.generated.resources.history_date_filter_apply
import org.jetbrains.compose.resources.stringResource

/**
 * Holds the composable lambdas used by the buttons of [DateRangeCalendarDialog] and by its
 * previews.
 */
internal object ComposableSingletonsDateRangeCalendarDialogKt {
  // <editor-fold desc="Slot lambdas (RowScope.() -> Unit)">

  val clearDateFilterLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.history_clear_date_filter))
  }

  /**
   * The string is looked up each time the label is composed rather than stored, so the label
   * follows the current resource locale.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.action_cancel)) }

  /**
   * Same shape as the other labels, so the dialog can pass any of the three to a button slot.
   */
  val applyLabel: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.history_date_filter_apply)) }

  // </editor-fold>

  // <editor-fold desc="Previews">

  val emptyDateRangeCalendarDialogPreview: @Composable () -> Unit = {
    @Suppress("VariableNaming")
    val vm_draft_start: LocalDate? = null

    @Suppress("VariableNaming")
    val vm_draft_end: LocalDate? = null
    DateRangeCalendarDialog(
      initialStart = vm_draft_start,
      initialEnd = vm_draft_end,
      onApply = { _, _ -> },
      onClear = {},
      onDismiss = {},
    )
  }

  /**
   * Starts and ends ten days apart to show a selected span, and the empty callbacks mean the
   * preview only shows the dialog's initial state.
   */
  val sampleDateRangeCalendarDialogPreview: @Composable () -> Unit = {
    @Suppress("VariableNaming")
    val vm_draft_start = LocalDate(2026, 4, 10)

    @Suppress("VariableNaming")
    val vm_draft_end = LocalDate(2026, 4, 20)
    DateRangeCalendarDialog(
      initialStart = vm_draft_start,
      initialEnd = vm_draft_end,
      onApply = { _, _ -> },
      onClear = {},
      onDismiss = {},
    )
  }

  // </editor-fold>
}
