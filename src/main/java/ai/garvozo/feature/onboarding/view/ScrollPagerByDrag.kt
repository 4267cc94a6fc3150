package ai.garvozo.feature.onboarding.view

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.pager.PagerState

/**
 * A leftward, negative drag becomes a positive scroll, moving toward the next page.
 */
private suspend fun PagerState.scrollPagerByDrag(dragAmount: Float) {
    // Scrolls opposite to the drag delta.
    scrollBy(-dragAmount)
}
