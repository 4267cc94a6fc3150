/*
 * Suspends while the list animates back to its first item.
 */
package ai.garvozo.feature.history.view

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
