package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.CardSurface

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one keyword chip at a list index; a click goes to a KeywordClickHandler.
 */
class KeywordChipItem4(
  private val items: List<Pair<String, Int>>,
  private val coroutineScope: CoroutineScope,
  private val keywordOccurrenceIndices: Map<String, List<Int>>,
  private val listState: LazyListState,
  private val keywordNavPositions: MutableState<Map<String, Int>>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(it: LazyItemScope, i: Int) {
    // The pair is read as the keyword first, then its occurrence count.
    val (keyword, count) = items[i]
    // Fifty percent on every corner gives fully rounded ends.
    val chipShape = RoundedCornerShape(50)
    // The handler is rebuilt only when one of these four keys changes; keywordNavPositions is not
    // a key.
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
