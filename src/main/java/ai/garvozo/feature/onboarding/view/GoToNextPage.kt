/*
 * Animates the pager forward by one page from its current page.
 */
package ai.garvozo.feature.onboarding.view

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.goToNextPage() {
    animateScrollToPage(currentPage + 1)
}
