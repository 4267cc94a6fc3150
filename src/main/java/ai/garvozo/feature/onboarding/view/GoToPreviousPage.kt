/*
 * Animates the pager back by one page, suspending until the animation finishes.
 */
package ai.garvozo.feature.onboarding.view

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.goToPreviousPage() {
    animateScrollToPage(currentPage - 1)
}
