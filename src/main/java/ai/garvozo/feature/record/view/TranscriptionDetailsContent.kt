package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.CardSurface
import ai.garvozo.ui.theme.PrimaryAccent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

private val PhraseHighlightBg = PrimaryAccent.copy(alpha = 0.08f)

private val PhraseHighlightFg = PrimaryAccent.copy(alpha = 0.6f)

/**
 * Card shown in the live Context section that lets the user toggle automatic
 * partial summaries and request one on demand. The manual button is disabled
 * while a partial is being generated and for 30s after the last one.
 */
@Composable
private fun LiveContextControls(
    state: RecordState,
    onToggleAutoPartial: (Boolean) -> Unit,
    onRequestManualPartial: () -> Unit
) {
    // Uses 4 when the costs map has no partial-summary entry.
    val partialCost = state.featureCosts["PARTIAL_SUMMARY"] ?: 4
    // Whole minutes, never below 1: 150 s gives 2, 45 s gives 1. Stays null when no interval is
    // set.
    val intervalMin = state.partialIntervalSeconds?.let { (it / 60).coerceAtLeast(1) }

    // Refreshes the clock every 500ms so the "ready in Ns" countdown recomputes;
    // restarted whenever a new partial is generated.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state.lastPartialGeneratedAtMs) {
        while (true) {
            nowMs.value = System.currentTimeMillis()
            delay(500)
        }
    }
    val cooldownRemainingSec = state.lastPartialGeneratedAtMs
        ?.let { last ->
            val delta = 30_000L - (nowMs.value - last)
            // Rounds up so the label never reads 0 during the cooldown: 12,400 ms left shows 13.
            // An exact second also gets +1, so 1,000 ms shows 2.
            if (delta <= 0) 0 else (delta / 1000).toInt() + 1
        }
        ?: 0
    // With no earlier partial the cooldown is 0, so only an in-progress generation disables the
    // button.
    val buttonEnabled = !state.isGeneratingPartial && cooldownRemainingSec == 0

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimens.corner_radius_medium),
        color = CardSurface
    ) {
        liveContextControlsContent(onRequestManualPartial, buttonEnabled, onToggleAutoPartial, state, cooldownRemainingSec, partialCost, intervalMin)
    }
}
