/*
 * Shows a modal calendar for picking a date range within the last twelve months up to the current
 * month. DateRangeCalendarDialog keeps the start and end in local state, seeded from the initial
 * values. It draws a scrolling month list in which each DayCell paints its own selection and range
 * band and reports clicks back to the dialog. Picking works as a cycle: the first click sets the
 * start, a later click on or after it sets the end, and the next click starts over. Nothing leaves
 * the dialog until Apply, Clear or dismissal calls the matching callback.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.kizitonwose.calendar.compose.VerticalCalendar
import com.kizitonwose.calendar.compose.rememberCalendarState
import com.kizitonwose.calendar.core.CalendarDay
import com.kizitonwose.calendar.core.DayPosition
import com.kizitonwose.calendar.core.YearMonth
import com.kizitonwose.calendar.core.daysOfWeek
import com.kizitonwose.calendar.core.minusMonths
import kotlinx.datetime.LocalDate
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_date_filter_apply
import garvozo.composeapp.generated.resources.history_date_filter_cancel
import garvozo.composeapp.generated.resources.history_date_filter_clear
import garvozo.composeapp.generated.resources.history_date_filter_end
import garvozo.composeapp.generated.resources.history_date_filter_start
import garvozo.composeapp.generated.resources.history_date_filter_title
import org.jetbrains.compose.resources.stringResource

/**
 * Hosts the selection state and the click rules for the dialog. Apply is enabled once a start
 * exists, so onApply can receive a null end when only one day was picked. Clear and Cancel only
 * forward to their callbacks and leave the local selection as it is.
 */
@Composable
fun DateRangeCalendarDialog(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    onApply: (start: LocalDate?, end: LocalDate?) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The selection is seeded only at first composition because remember has no keys, so new
    // initialStart or initialEnd values passed while the dialog is showing do not reset what the
    // user has picked.
    var startDate by remember { mutableStateOf(initialStart) }
    var endDate by remember { mutableStateOf(initialEnd) }

    // Read once from the system clock and remembered, so a dialog left open across a month
    // boundary keeps the month it opened with.
    val currentMonth = remember {
        val today = java.time.LocalDate.now()
        YearMonth(today.year, today.monthValue)
    }
    // The range spans thirteen months: if the current month is June, it runs from June of the
    // previous year through this June inclusive.
    val startMonth = remember { currentMonth.minusMonths(12) }
    // The same ordered list sets the calendar's first weekday and drives the header row, so the
    // header labels line up with the day columns.
    val daysOfWeek = remember { daysOfWeek() }

    // Opening on currentMonth shows the latest month first; earlier months are reached by
    // scrolling, and nothing after the current month is offered.
    val state = rememberCalendarState(
        startMonth = startMonth,
        endMonth = currentMonth,
        firstVisibleMonth = currentMonth,
        firstDayOfWeek = daysOfWeek.first(),
    )

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = Dimens.spacing_xs_plus,
        ) {
            Column(modifier = Modifier.width(360.dp).padding(Dimens.spacing_m)) {
                Text(
                    text = stringResource(Res.string.history_date_filter_title),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.padding(bottom = Dimens.spacing_m)
                )

                // Selected range display
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.spacing_s),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column {
                        Text(
                            text = stringResource(Res.string.history_date_filter_start),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Shows a dash until a start is chosen; the end label below does the same
                        // until the second click.
                        Text(
                            text = startDate?.toString() ?: "—",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = stringResource(Res.string.history_date_filter_end),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = endDate?.toString() ?: "—",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                HorizontalDivider(modifier = Modifier.padding(bottom = Dimens.spacing_s))

                // Calendar
                Box(modifier = Modifier.height(360.dp)) {
                    // Clicks are filtered twice: DayCell attaches no click handler to days outside
                    // their month, and the handler below returns early for them as well.
                    VerticalCalendar(
                        state = state,
                        dayContent = { day ->
                            DayCell(
                                day = day,
                                startDate = startDate,
                                endDate = endDate,
                                onClick = { clickedDay ->
                                    if (clickedDay.position != DayPosition.MonthDate) return@DayCell

                                    val clicked = clickedDay.date
                                    when {
                                        // Starts a new range when nothing is picked yet or a full
                                        // range already exists. For example, with 10–20 selected,
                                        // clicking 12 gives start 12 and no end.
                                        startDate == null || (startDate != null && endDate != null) -> {
                                            startDate = clicked
                                            endDate = null
                                        }
                                        // The !! cannot fail here because the first branch already
                                        // handled a null start. Clicking before the start moves
                                        // the start back instead of making a reversed range: with
                                        // start 10, clicking 5 gives start 5.
                                        clicked < startDate!! -> {
                                            // Click before current start → new start
                                            startDate = clicked
                                            endDate = null
                                        }
                                        else -> {
                                            // Any click on or after the start sets the end.
                                            // Clicking the start day itself gives start == end, a
                                            // one-day range drawn as a single circle.
                                            endDate = clicked
                                        }
                                    }
                                },
                            )
                        },
                        monthHeader = { month ->
                            MonthHeader(month.yearMonth, daysOfWeek)
                        },
                    )
                }

                // Action buttons
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = Dimens.spacing_m),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The check uses the initial values, not the current selection, so Clear
                    // appears only when the dialog opened with a full range already applied.
                    if (initialStart != null && initialEnd != null) {
                        TextButton(onClick = onClear) {
                            Text(stringResource(Res.string.history_date_filter_clear))
                        }
                    }
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(Res.string.history_date_filter_cancel))
                    }
                    // Passes the local selection as it stands; the end may still be null here.
                    TextButton(
                        onClick = { onApply(startDate, endDate) },
                        enabled = startDate != null,
                    ) {
                        Text(stringResource(Res.string.history_date_filter_apply))
                    }
                }
            }
        }
    }
}

/**
 * Draws the month title and a weekday row above each month's grid, using the default locale for
 * both.
 */
@Composable
private fun MonthHeader(
    yearMonth: YearMonth,
    daysOfWeek: List<java.time.DayOfWeek>,
) {
    // The month index is zero-based, so adding one maps it onto Month.of's 1 to 12 range; January,
    // index 0, becomes Month.of(1).
    Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = Dimens.spacing_s)) {
        // Month/year label
        Text(
            text = "${java.time.Month.of(yearMonth.month.ordinal + 1).getDisplayName(
                java.time.format.TextStyle.FULL,
                java.util.Locale.getDefault()
            )} ${yearMonth.year}",
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = Dimens.spacing_s, vertical = Dimens.spacing_xs),
        )

        // Day-of-week header
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each label gets equal weight, so the row splits into the same equal columns as the
            // day cells beneath it.
            for (dow in daysOfWeek) {
                Text(
                    text = dow.getDisplayName(
                        java.time.format.TextStyle.SHORT,
                        java.util.Locale.getDefault()
                    ),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Paints one day from the flags below. With start 10 and end 20, day 10 is isStart, day 20 is
 * isEnd, and days 11 to 19 are inRange, because the range test is strict at both ends.
 */
@Composable
private fun DayCell(
    day: CalendarDay,
    startDate: LocalDate?,
    endDate: LocalDate?,
    onClick: (CalendarDay) -> Unit,
) {
    val date = day.date
    val isCurrentMonth = day.position == DayPosition.MonthDate
    val inRange = startDate != null && endDate != null && date > startDate && date < endDate
    val isStart = date == startDate
    val isEnd = date == endDate
    val isSelected = isStart || isEnd

    val backgroundColor = when {
        isSelected -> MaterialTheme.colorScheme.primary
        inRange -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        else -> MaterialTheme.colorScheme.surface
    }
    // The out-of-month check comes first, so a faded adjacent-month day keeps its faded text even
    // when its date matches the start or end.
    val textColor = when {
        !isCurrentMonth -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
        isSelected -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurface
    }

    val shape = when {
        isStart && isEnd -> CircleShape
        isStart -> RoundedCornerShape(topStart = 50.dp, bottomStart = 50.dp)
        isEnd -> RoundedCornerShape(topEnd = 50.dp, bottomEnd = 50.dp)
        else -> RoundedCornerShape(0.dp)
    }

    // The outer square carries the light range band. Inner days get a full-width band, while the
    // start and end cells get a band rounded on their outer side only, so the band joins the
    // neighbouring cells and ends in a curve. Those half bands are drawn only when the other end
    // exists, so a lone start shows just its circle.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .then(
                if (inRange) Modifier.background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                ) else Modifier
            )
            .then(
                if (isStart && endDate != null) Modifier.background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                    RoundedCornerShape(topStart = 50.dp, bottomStart = 50.dp),
                )
                else if (isEnd && startDate != null) Modifier.background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                    RoundedCornerShape(topEnd = 50.dp, bottomEnd = 50.dp),
                )
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The inner 36dp circle holds the solid start or end highlight on top of the band.
        // Clipping to a circle keeps the click ripple round, and only days of the shown month are
        // clickable.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .then(
                    if (isSelected) Modifier.background(MaterialTheme.colorScheme.primary, CircleShape)
                    else Modifier
                )
                .then(
                    if (isCurrentMonth) Modifier.clickable { onClick(day) }
                    else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the day of the month as a plain number.
            Text(
                text = date.day.toString(),
                style = MaterialTheme.typography.bodySmall,
                color = textColor,
            )
        }
    }
}

/**
 * Preview with no selection: both labels show dashes, Apply is disabled and Clear is hidden.
 */
@Preview
@Composable
private fun DateRangeCalendarDialogPreview() {
    GarvozoTheme {
        DateRangeCalendarDialog(
            initialStart = null,
            initialEnd = null,
            onApply = { _, _ -> },
            onClear = {},
            onDismiss = {},
        )
    }
}

/**
 * Preview with both initial values set, so the Clear button is shown next to Cancel and Apply.
 */
@Preview
@Composable
private fun DateRangeCalendarDialogWithSelectionPreview() {
    GarvozoTheme {
        DateRangeCalendarDialog(
            initialStart = LocalDate(2024, 6, 10),
            initialEnd = LocalDate(2024, 6, 20),
            onApply = { _, _ -> },
            onClear = {},
            onDismiss = {},
        )
    }
}
