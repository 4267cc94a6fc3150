/*
 * Picks the page the pager settles on once a drag ends, comparing the drag accumulated in
 * totalDrag with a width-based threshold.
 */
package ai.garvozo.feature.onboarding.view

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

private suspend fun PointerInputScope.settleDragToPage(
    totalDrag: Ref.FloatRef,
    pagerState: PagerState,
    pages: List<InfoPage>,
) {
    // On a 1000 px wide input area the threshold is 200 px.
    val threshold = size.width * 0.2f
    val target = when {
        // A negative total past the threshold moves forward and a positive one moves back, each
        // kept within the page indices.
        totalDrag.element < -threshold -> (pagerState.currentPage + 1).coerceAtMost(pages.size - 1)
        totalDrag.element > threshold -> (pagerState.currentPage - 1).coerceAtLeast(0)
        else -> pagerState.currentPage
    }
    pagerState.animateScrollToPage(target)
}
