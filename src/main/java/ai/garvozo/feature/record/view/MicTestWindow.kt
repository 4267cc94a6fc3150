/*
 * Runs a short microphone check inside a dialog: the user starts a capture, watches live levels,
 * stops, hears the take played back, and then retries or closes. One state value drives which
 * controls show, going from Idle to Recording to Playing to Result, or to Error when the capture
 * cannot start. The capture handle, the reader job and the byte buffer are remembered across
 * recompositions. startRecording, stopAndPlay and the dispose hook share them, so a running
 * capture is stopped either by the stop button or when the dialog leaves composition.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioCapture
import ai.garvozo.audio.CaptureHandle
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.btn_start_recording
import garvozo.composeapp.generated.resources.error_capture_start
import garvozo.composeapp.generated.resources.record_stop
import garvozo.composeapp.generated.resources.record_test_microphone
import garvozo.composeapp.generated.resources.sys_test_confirm_question
import garvozo.composeapp.generated.resources.sys_test_device_label
import garvozo.composeapp.generated.resources.sys_test_done
import garvozo.composeapp.generated.resources.sys_test_retry
import garvozo.composeapp.generated.resources.sys_test_status_playing
import org.jetbrains.compose.resources.stringResource

/**
 * Modal dialog that records from the microphone [micDeviceId] while showing its levels, then
 * plays the recording back on the system output [selectedSystemDeviceId].
 */
@Composable
fun MicTestWindow(
    micDeviceId: String?,
    selectedSystemDeviceId: String?,
    micDeviceName: String,
    onClose: () -> Unit,
) {
    // Drives the branch rendered below; only startRecording, stopAndPlay and its playback
    // coroutine change it.
    val testState = remember { mutableStateOf(MicTestState.Idle) }
    // Only startRecording clears this, so during playback the view shows whatever the list held
    // when the reader was cancelled.
    val amplitudes = remember { mutableStateOf<List<Float>>(emptyList()) }
    val recordedData = remember { mutableStateOf<ByteArray?>(null) }
    // 16000 Hz mono stay as the playback format whenever getStreamInfo gives no result.
    val sampleRate = remember { mutableIntStateOf(16000) }
    val channels = remember { mutableIntStateOf(1) }
    val handle = remember { mutableStateOf<CaptureHandle?>(null) }
    val readJob = remember { mutableStateOf<Job?>(null) }
    // One buffer serves the whole dialog; startRecording resets it so a retry plays only the new
    // take, not the old one with the new one appended.
    val stream = remember { ByteArrayOutputStream() }
    val scope = rememberCoroutineScope()

    fun startRecording() {
        stream.reset()
        amplitudes.value = emptyList()
        // Both "default" and an empty id become null, so the capture is asked for with no explicit
        // device; any other id is passed through unchanged.
        val resolvedId = micDeviceId?.takeIf { it != "default" && it.isNotEmpty() }
        // On failure the state turns to Error and the function returns before a handle is stored,
        // so neither stopAndPlay nor the dispose hook has anything to stop.
        val h = AudioCapture.startCapture(0, resolvedId).getOrElse {
            testState.value = MicTestState.Error
            return
        }
        handle.value = h
        // If the stream info can't be read, the previous rate and channel count stay; after an
        // earlier run those are that run's values rather than 16000 and 1.
        AudioCapture.getStreamInfo(h).getOrNull()?.let {
            sampleRate.intValue = it.sampleRate
            channels.intValue = it.channels
        }
        testState.value = MicTestState.Recording
        // Each run gets a fresh LongRef whose element starts at 0, so no count carries over from
        // an earlier take; the job is kept so stop and dispose can cancel it.
        readJob.value = scope.launch { readAudioChunks(h, stream, Ref.LongRef(), amplitudes) }
    }

    fun stopAndPlay() {
        // The reader is cancelled first and then the capture is stopped. The handle is cleared
        // afterwards so the dispose hook won't stop it a second time.
        readJob.value?.cancel()
        handle.value?.let { AudioCapture.stopCapture(it) }
        handle.value = null
        // toByteArray copies the buffer at this moment, so bytes written after this point are not
        // part of the playback.
        recordedData.value = stream.toByteArray()
        testState.value = MicTestState.Playing
        // The coroutine lives in the composition's scope, so leaving the dialog cancels it and
        // Result is never set; the output falls back to "default" when no device is selected.
        scope.launch {
            // Playback runs on the IO dispatcher so the UI thread is not held while the take
            // plays; Result is set only after playRecordedData returns.
            withContext(Dispatchers.IO) {
                playRecordedData(recordedData, selectedSystemDeviceId ?: "default", sampleRate, channels)
            }
            testState.value = MicTestState.Result
        }
    }

    // Closing the dialog while recording stops the capture.
    DisposableEffect(Unit) {
        // Runs once when the dialog leaves composition. After a normal stop the handle is already
        // null, so only a capture still running is stopped here.
        onDispose {
            readJob.value?.cancel()
            handle.value?.let { AudioCapture.stopCapture(it) }
        }
    }

    // Dismissing only calls onClose; the dialog disappears when the caller stops composing it,
    // which then runs the dispose hook above.
    Dialog(onDismissRequest = onClose) {
        Card(
            modifier = Modifier.width(420.dp),
            shape = MaterialTheme.shapes.extraLarge,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier.padding(Dimens.spacing_l),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(Res.string.record_test_microphone),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(Dimens.spacing_xs))
                Text(
                    text = stringResource(Res.string.sys_test_device_label).format(micDeviceName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(Dimens.spacing_l))
                when (testState.value) {
                    MicTestState.Idle -> {
                        MicTestIcon(Icons.Filled.Mic)
                        Spacer(Modifier.height(Dimens.spacing_l))
                        Button(onClick = { startRecording() }) { Text(stringResource(Res.string.btn_start_recording)) }
                    }
                    MicTestState.Recording -> {
                        AudioVisualizer(amplitudes = amplitudes.value, modifier = Modifier.fillMaxWidth().height(80.dp))
                        Spacer(Modifier.height(Dimens.spacing_l))
                        Button(onClick = { stopAndPlay() }) { Text(stringResource(Res.string.record_stop)) }
                    }
                    MicTestState.Playing -> {
                        AudioVisualizer(amplitudes = amplitudes.value, modifier = Modifier.fillMaxWidth().height(80.dp))
                        Spacer(Modifier.height(Dimens.spacing_s))
                        Text(
                            text = stringResource(Res.string.sys_test_status_playing),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Result and Error share one layout: when the capture failed, the same
                    // check-circle icon takes the error colour and the text switches to the
                    // capture-start error.
                    MicTestState.Result, MicTestState.Error -> {
                        val failed = testState.value == MicTestState.Error
                        MicTestIcon(Icons.Filled.CheckCircle, failed)
                        Spacer(Modifier.height(Dimens.spacing_m))
                        Text(
                            text = stringResource(if (failed) Res.string.error_capture_start else Res.string.sys_test_confirm_question),
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(Dimens.spacing_l))
                        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
                            // Retry calls startRecording directly from either outcome, skipping
                            // Idle, and the buffer and levels are reset there.
                            OutlinedButton(onClick = { startRecording() }) { Text(stringResource(Res.string.sys_test_retry)) }
                            Button(onClick = onClose) { Text(stringResource(Res.string.sys_test_done)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A decorative icon with no content description, tinted with the primary colour unless isError is
 * set.
 */
@Composable
private fun MicTestIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, isError: Boolean = false) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(Dimens.size_xl),
        tint = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
    )
}
