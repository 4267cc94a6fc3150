/*
 * Draws the history item at index as a compact card, selected when the view model's state holds
 * its id and flashing while the shared flashId matches it.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.history.viewmodel.HistoryIntent
import ai.garvozo.feature.history.viewmodel.HistoryState
import ai.garvozo.feature.history.viewmodel.HistoryViewModel
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Compact card for one history item, rendered from the items lambda.
 */
@Composable
fun LazyItemScope.HistoryListItem(
    items: kotlin.collections.List<SummaryDto>,
    index: Int,
    vm: HistoryViewModel,
    state: State<HistoryState>,
    flashId: MutableState<String?>,
) {
    val item = items[index]
    val selected = state.value.selectedId == item.id
    // Remembered per view model and item, so recompositions reuse the same click callback.
    val onSelect = remember(vm, item) { { vm.dispatch(HistoryIntent.SelectItem(item.id)) } }
    val flashing = (item.id == flashId.value)
    val onFlashEnd =
        remember(item) {
            {
                // Clears only this item's flash, so a newer flash set on another item is kept.
                if (flashId.value == item.id) flashId.value = null
                Unit
            }
        }
    CompactSessionCard(
        summary = item,
        selected = selected,
        onSelect = onSelect,
        flashing = flashing,
        onFlashEnd = onFlashEnd,
    )
}
