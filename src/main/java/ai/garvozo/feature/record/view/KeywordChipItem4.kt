/*
 * Renders one chip of a keyword list as a rounded surface showing the keyword and its count, and
 * clicking it steps through that keyword's occurrences in another lazy list. KeywordChipItem4
 * reads the pair at the given index, builds a KeywordClickHandler and hands drawing to
 * KeywordChipLabel. Each keyword's current position is kept in the shared keywordNavPositions
 * state, keyed by the lowercased keyword, so it survives recomposition and each chip keeps its own
 * cursor.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.CardSurface
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.PrimaryAccent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each item is a (keyword, count) pair, and the index passed to invoke must be valid for items.
 */
class KeywordChipItem4(
  private val items: List<Pair<String, Int>>,
  private val coroutineScope: CoroutineScope,
  private val keywordOccurrenceIndices: Map<String, List<Int>>,
  private val listState: LazyListState,
  private val keywordNavPositions: MutableState<Map<String, Int>>,
) {
  @Composable
  operator fun invoke(it: LazyItemScope, i: Int) {
    val (keyword, count) = items[i]
    val chipShape = RoundedCornerShape(50)
    // Remembered so the handler is rebuilt only when the scope, keyword, index map or list state
    // changes.
    val onChipClick =
      remember(coroutineScope, keyword, keywordOccurrenceIndices, listState) {
        KeywordClickHandler(coroutineScope, keyword, keywordOccurrenceIndices, keywordNavPositions, listState)
      }
    Surface(
      modifier = Modifier.clickable(onClick = onChipClick),
      shape = chipShape,
      color = CardSurface,
    ) {
      // Chip label showing the keyword and its occurrence count
      KeywordChipLabel(keyword, count)
    }
  }
}

/** Scrolls the transcript to the keyword's next occurrence, back to the first after the last. */
private class KeywordClickHandler(
  private val coroutineScope: CoroutineScope,
  private val keyword: String,
  private val keywordOccurrenceIndices: Map<String, List<Int>>,
  private val keywordNavPositions: MutableState<Map<String, Int>>,
  private val listState: LazyListState,
) : () -> Unit {
  override fun invoke() {
    // Lowercased for both map lookups, so keywordOccurrenceIndices must use lowercase keys to
    // match.
    val key = keyword.lowercase()
    val occurrences = keywordOccurrenceIndices[key].orEmpty()
    // With no occurrences nothing is scrolled or stored, which also avoids taking a modulo by
    // zero.
    if (occurrences.isEmpty()) return
    // With 3 occurrences, a missing entry gives (-1+1)%3=0, then 1 and 2, and after 2 the step
    // (2+1)%3=0 wraps back to the first.
    val next = ((keywordNavPositions.value[key] ?: -1) + 1) % occurrences.size
    // A new map is assigned instead of mutating the old one, so the state write is observed.
    keywordNavPositions.value = keywordNavPositions.value + (key to next)
    // The scroll runs asynchronously, and the new position is stored before it finishes.
    coroutineScope.launch { listState.animateScrollToItem(occurrences[next]) }
  }
}

@Composable
private fun KeywordChipLabel(keyword: String, count: Int) {
  Row(
    modifier = Modifier.padding(horizontal = Dimens.spacing_s_plus_extra, vertical = Dimens.spacing_xs),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(text = keyword, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = PrimaryAccent)
    Spacer(Modifier.width(Dimens.spacing_xs))
    Text(text = count.toString(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
