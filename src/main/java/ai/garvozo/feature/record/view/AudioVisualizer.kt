package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Real-time audio waveform visualizer with smooth interpolation and glow effect.
 *
 * Each bar represents one amplitude sample.
 * Only the most recent samples that fit the width are drawn.
 * Bars grow outward from the vertical center with rounded caps and a gradient.
 * Amplitudes above [GLOW_THRESHOLD] emit a subtle glow.
 *
 * @param amplitudes list of normalized amplitudes (0–1).
 * @param barColor color of waveform bars.
 * @param glowColor color of the outer glow on loud bars.
 */
private const val GLOW_THRESHOLD = 0.45f
private const val SMOOTH_FACTOR_UP = 0.4f
private const val SMOOTH_FACTOR_DOWN = 0.45f

@Composable
fun AudioVisualizer(
    amplitudes: List<Float>,
    modifier: Modifier = Modifier,
    barColor: Color = MaterialTheme.colorScheme.primary,
    glowColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
    barColorEnd: Color = MaterialTheme.colorScheme.tertiary,
) {
    // Animate each bar smoothly for fluid motion between samples
    val smoothed = remember { mutableStateListOf<Float>() }

    LaunchedEffect(amplitudes) {
        // Ensure smoothed list is same size as incoming amplitudes
        while (smoothed.size < amplitudes.size) smoothed.add(0f)
        // Trims from the end so that indices keep matching amplitudes.
        while (smoothed.size > amplitudes.size) smoothed.removeAt(smoothed.lastIndex)

        // Interpolate each sample toward its target for fluid animation
        do {
            withFrameNanos { }
            var moving = false
            for (i in amplitudes.indices) {
                val target = amplitudes[i]
                val current = smoothed[i]
                // Falling uses a slightly larger factor, so bars drop a little faster than they rise.
                val factor = if (target > current) SMOOTH_FACTOR_UP else SMOOTH_FACTOR_DOWN
                // Each frame moves a bar by one step until it reaches its target. Rising from 0.2
                // toward 0.7 gives 0.2 + 0.5 * 0.4 = 0.4 on the first frame.
                val next = current + (target - current) * factor
                smoothed[i] = if (next == current) target else next
                if (smoothed[i] != target) moving = true
            }
        } while (moving)
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(120.dp),
    ) {
        val barWidth = 5.dp.toPx()
        val gap = 3.dp.toPx()
        val totalBarWidth = barWidth + gap
        val cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)

        // How many bars fit horizontally
        val maxBars = (size.width / totalBarWidth).toInt().coerceAtLeast(1)

        // Take the most recent amplitudes that fit
        val visibleAmps = if (smoothed.size > maxBars) {
            // maxBars is at least 1, so even a canvas narrower than one bar keeps the newest
            // sample.
            smoothed.takeLast(maxBars)
        } else {
            smoothed.toList()
        }

        // Center the waveform horizontally
        val totalVisualizerWidth = visibleAmps.size * totalBarWidth
        // Goes negative only if more bars than fit are drawn, which takeLast prevents.
        val startX = (size.width - totalVisualizerWidth) / 2f

        // Bars are at least 3dp tall, so silent samples still show as dots.
        visibleAmps.forEachIndexed { index, amp ->
            val barHeight = (amp * size.height).coerceAtLeast(3.dp.toPx())
            val top = (size.height - barHeight) / 2f // center vertically

            // Glow effect for loud peaks
            if (amp > GLOW_THRESHOLD) {
                // Rescales amplitudes 0.45–1.0 to 0–1, because 0.55 is 1 - GLOW_THRESHOLD. For
                // example, 0.725 gives 0.5, drawn at alpha 0.225.
                val glowAlpha = ((amp - GLOW_THRESHOLD) / 0.55f).coerceIn(0f, 1f)
                val glowExpand = 3.dp.toPx()
                // The glow is drawn before the bar so the bar paints over it. It is 3dp larger in
                // total, half on each side, so it stays centered.
                drawRoundRect(
                    color = glowColor.copy(alpha = glowAlpha * 0.45f),
                    topLeft = Offset(
                        x = startX + index * totalBarWidth - glowExpand / 2f,
                        y = top - glowExpand / 2f,
                    ),
                    size = Size(
                        width = barWidth + glowExpand,
                        height = barHeight + glowExpand,
                    ),
                    cornerRadius = CornerRadius(
                        (barWidth + glowExpand) / 2f,
                        (barWidth + glowExpand) / 2f,
                    ),
                )
            }

            // Vertical gradient from barColor to barColorEnd
            val brush = Brush.verticalGradient(
                colors = listOf(barColor, barColorEnd),
                startY = top,
                endY = top + barHeight,
            )

            drawRoundRect(
                brush = brush,
                topLeft = Offset(startX + index * totalBarWidth, top),
                size = Size(barWidth, barHeight),
                cornerRadius = cornerRadius,
            )
        }
    }
}

@Preview
@Composable
private fun AudioVisualizerQuietPreview() {
    GarvozoTheme {
        // Values stay at 0.1 or below, under GLOW_THRESHOLD, so no glow is drawn.
        val quiet = List(30) { (0.03f + (it * 0.017f % 0.08f)).coerceAtMost(0.1f) }
        AudioVisualizer(
            amplitudes = quiet,
            modifier = Modifier.padding(16.dp),
        )
    }
}

@Preview
@Composable
private fun AudioVisualizerLoudPreview() {
    GarvozoTheme {
        val loud = List(40) { i ->
            val phase = i * 0.5f
            // Values span 0.3–1.0, so many bars pass the glow threshold.
            0.3f + (kotlin.math.sin(phase) * 0.35f + 0.35f).coerceIn(0f, 0.7f)
        }
        AudioVisualizer(
            amplitudes = loud,
            modifier = Modifier.padding(16.dp),
        )
    }
}

@Preview
@Composable
private fun AudioVisualizerEmptyPreview() {
    GarvozoTheme {
        // With no samples, nothing is drawn on the canvas.
        AudioVisualizer(
            amplitudes = emptyList(),
            modifier = Modifier.padding(16.dp),
        )
    }
}
