package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordIntent
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.record.viewmodel.TranscriptionMode
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.LocalExtendedTypography
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.label_generate_summary
import garvozo.composeapp.generated.resources.label_keyword_search
import garvozo.composeapp.generated.resources.label_realtime_transcription
import garvozo.composeapp.generated.resources.live_context_label
import org.jetbrains.compose.resources.stringResource

// Main column of the record screen: the elapsed timer, the audio visualizers, the
// stop and details buttons, and the line listing the active features.
@Composable
private fun BoxWithConstraintsScope.RecordingContent(
    vm: RecordViewModel,
    rStateDelegate: State<RecordState>,
) {
    // Reading the state through the delegate inside this composable makes it recompose whenever
    // the record state changes.
    val rState by rStateDelegate
    // verticalScroll lets the column grow without limit, so heightIn(min = maxHeight) keeps it at
    // least as tall as the box. This lets Center arrangement center short content, and taller
    // content scrolls.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(vertical = Dimens.spacing_m),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = formatDuration(rState.elapsedMs),
            color = MaterialTheme.colorScheme.onBackground,
            style = LocalExtendedTypography.current.timerDisplay,
        )
        Spacer(Modifier.height(Dimens.spacing_m))
        AudioVisualizer(
            amplitudes = rState.amplitudes,
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
        )

        // Separate microphone level when recording both system audio and mic
        if (rState.audioSource == AudioSource.Both) {
            Spacer(Modifier.height(Dimens.spacing_s))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This weighted spacer pairs with the equal-weight spacer after the visualizer to
                // center the icon and the fixed 200 dp bar in the row.
                Spacer(Modifier.weight(1f))
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(
                        Dimens.icon_size_small,
                    ),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                )
                Spacer(Modifier.width(Dimens.spacing_xs))
                AudioVisualizer(
                    amplitudes = rState.micAmplitudes,
                    modifier = Modifier
                        .width(200.dp)
                        .height(28.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                    secondaryColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f),
                    tertiaryColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
                )
                Spacer(Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(Dimens.spacing_xl))
        // The button only dispatches Stop and changes no local state. What the screen shows next
        // comes from the resulting RecordState.
        Button(
            onClick = { vm.dispatch(RecordIntent.Stop) },
            modifier = Modifier.size(Dimens.size_xxxl),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f),
                contentColor = MaterialTheme.colorScheme.error,
            ),
        ) {
            Icon(
                imageVector = Icons.Default.Stop,
                contentDescription = null,
                modifier = Modifier.size(Dimens.icon_size_large),
            )
            Spacer(Modifier.width(Dimens.spacing_xs))
            Text("Stop", style = MaterialTheme.typography.titleLarge)
        }

        // This uses the same cloud-and-realtime condition as the realtime label below, so the link
        // shows only when that feature is listed.
        if (rState.realtimeEnabled && rState.transcriptionMode == TranscriptionMode.Cloud) {
            Spacer(Modifier.height(Dimens.spacing_m))
            TextButton(
                onClick = { vm.dispatch(RecordIntent.OpenDetailsWindow) },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                Icon(
                    imageVector = Icons.Default.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_small),
                )
                Spacer(Modifier.width(Dimens.spacing_xxs))
                Text("View live transcript", style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(Dimens.spacing_l))
        val isCloudRecording = rState.transcriptionMode == TranscriptionMode.Cloud
        // The mode entry is always added first, so the list is never empty and the text below is
        // never blank. Summary shows in either mode. Realtime, keyword search and live context
        // entries show only for cloud recordings, even when their flags are set locally.
        val activeFeatures = buildList {
            if (isCloudRecording) {
                add("\u2601 Cloud")
            } else {
                add("\ud83d\udcbb Local")
            }
            if (rState.summaryEnabled) {
                add("\ud83d\udcdd " + stringResource(Res.string.label_generate_summary))
            }
            if (isCloudRecording && rState.realtimeEnabled) {
                add("\ud83c\udfa4 " + stringResource(Res.string.label_realtime_transcription))
            }
            if (isCloudRecording && rState.keywordSearchEnabled) {
                add("\ud83d\udd11 " + stringResource(Res.string.label_keyword_search))
            }
            if (isCloudRecording && rState.partialSummariesEnabled) {
                add("\ud83d\udccb " + stringResource(Res.string.live_context_label))
            }
        }
        // The entries are joined with a spaced middle dot. For example, cloud mode with summary on
        // gives "<cloud entry> · <summary entry>", and local mode with nothing else gives only the
        // local entry.
        Text(
            text = activeFeatures.joinToString(" \u00b7 "),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
