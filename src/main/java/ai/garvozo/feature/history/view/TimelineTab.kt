/*
 * Shows the Live context tab through ResourceContent, which supplies the loading view and the
 * error view with its retry. Once the data has loaded, an empty list gives a hint text. Otherwise
 * each partial summary becomes a card in a lazy list, showing its audio span as HH:MM:SS, its key
 * topic when not blank and its text with speakers named by processSpeakerText.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.ui.components.processSpeakerText
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.live_context_empty_hint
import garvozo.composeapp.generated.resources.speaker_default_name
import org.jetbrains.compose.resources.stringResource

/** The Live context tab: the partial summaries made during the call, in audio order, with their time span. */
@Composable
fun TimelineTab(timelineRes: Resource<List<PartialSummaryDto>>, speakerNames: Map<Int, String>, onRetry: () -> Unit) {
    val defaultFmt = stringResource(Res.string.speaker_default_name)
    ResourceContent(timelineRes, onRetry) { partials ->
        if (partials.isEmpty()) {
            Text(stringResource(Res.string.live_context_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Leaves only the content lambda, so the list below is skipped for an empty result.
            return@ResourceContent
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
            // The list is sorted again on each run of this lambda. Items are keyed by id so a card
            // keeps its identity when the order shifts, and ids must be unique because the lazy
            // list rejects duplicate keys.
            items(partials.sortedBy { it.startAudioTimeMs }, key = { it.id }) { p ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Dimens.spacing_s_plus_extra), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xs)) {
                        // For example, startAudioTimeMs 65000 and endAudioTimeMs 125000 show
                        // 00:01:05 – 00:02:05.
                        Text("${formatSessionDuration(p.startAudioTimeMs)} – ${formatSessionDuration(p.endAudioTimeMs)}",
                            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        p.keyTopic?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) }
                        Text(processSpeakerText(p.summary, speakerNames, defaultFmt), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
