package ai.garvozo.feature.record.view

import androidx.compose.material3.TooltipState

/**
 * Shows the mic hint tooltip.
 */
suspend fun showMicHint(micHintTooltipState: TooltipState) {
    // Suspends, so it must be called from a coroutine.
    micHintTooltipState.show()
}
