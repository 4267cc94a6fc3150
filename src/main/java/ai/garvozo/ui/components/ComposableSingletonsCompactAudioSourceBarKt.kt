/*
 * Holds composable lambdas that show CompactAudioSourceBar with sample devices inside a Box padded
 * by 16 dp, one collapsed with a microphone and one expanded with a speaker, each passing one of
 * the other two lambdas as its expanded body.
 */
package ai.garvozo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As object vals, the lambdas are created once on first access and then reused.
 */
@Suppress("ktlint", "FunctionName", "detekt")
internal object ComposableSingletonsCompactAudioSourceBarKt {

    /**
     * Left empty because the bar that uses it is built with isExpanded = false.
     */
    internal val lambda1830163411: @Composable ColumnScope.() -> Unit = {  }

    internal val lambda1575135689: @Composable () -> Unit = { Box(Modifier.padding(16.dp)) { CompactAudioSourceBar(sourceLabel = "Microfone", sourceIcon = Icons.Default.Mic, deviceSummary = "MacBook Pro Microphone", isExpanded = false, onToggleExpand = {}, expandedContent = lambda1830163411) } }

    /**
     * Sample body text for the expanded bar below.
     */
    internal val lambda900387779: @Composable ColumnScope.() -> Unit = { Text(text = "Conteúdo expandido de exemplo", style = MaterialTheme.typography.bodyMedium) }

    /**
     * isExpanded is a fixed true and onToggleExpand does nothing, so the flag passed here never
     * changes.
     */
    internal val lambda493312243: @Composable () -> Unit = { Box(Modifier.padding(16.dp)) { CompactAudioSourceBar(sourceLabel = "Sistema", sourceIcon = Icons.Default.Speaker, deviceSummary = "BlackHole 2ch", isExpanded = true, onToggleExpand = {}, expandedContent = lambda900387779) } }
}
