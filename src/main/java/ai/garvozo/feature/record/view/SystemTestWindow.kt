/*
 * Shows a modal dialog that plays a test sound on a chosen system output device and asks the user
 * whether they heard it. SystemTestWindow keeps two remembered states, the test phase and a
 * rolling list of bar heights, and picks its body from the phase. The Play and Retry buttons both
 * call playTone, which switches the phase to Playing and then runs two coroutines together: one
 * plays the sound on the IO dispatcher, and one keeps appending synthetic amplitudes. When the
 * sound call returns, playTone cancels the animation and moves the phase to Result, where the user
 * can retry or close.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioCapture
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.sys_test_confirm_question
import garvozo.composeapp.generated.resources.sys_test_device_label
import garvozo.composeapp.generated.resources.sys_test_done
import garvozo.composeapp.generated.resources.sys_test_instruction_idle
import garvozo.composeapp.generated.resources.sys_test_play
import garvozo.composeapp.generated.resources.sys_test_retry
import garvozo.composeapp.generated.resources.sys_test_status_playing
import garvozo.composeapp.generated.resources.sys_test_title
import org.jetbrains.compose.resources.stringResource
import kotlin.math.PI
import kotlin.math.sin

/**
 * Modal dialog that plays a test sound on the device identified by
 * [selectedSystemDeviceId] and shows an animated amplitude visualiser while it plays.
 * At the end, the user confirms whether they heard the sound.
 *
 * ### Internal state machine
 * ```
 * Idle  ──▶ Playing ──▶ Result ──▶ Playing (retry)
 *                          └──────▶ close (done)
 * ```
 */
@Composable
fun SystemTestWindow(
    selectedSystemDeviceId: String?,
    sysDeviceName: String,
    onClose: () -> Unit,
) {
    // Survives recomposition and holds the only record of the current phase. The when block below
    // reads it, so assigning a new value from playTone swaps the dialog body.
    val testState = remember { mutableStateOf(SysTestState.Idle) }
    // Written only by playTone, which resets it to empty at the start of each run and caps it at
    // 30 entries.
    val amplitudes = remember { mutableStateOf<List<Float>>(emptyList()) }
    // The scope is bound to this composition, so coroutines started by playTone are cancelled when
    // the dialog leaves composition, even if a test is still running.
    val scope = rememberCoroutineScope()

    // Back presses and outside clicks call onClose in every phase, including Playing. The caller
    // decides whether the dialog is removed.
    Dialog(onDismissRequest = onClose) {
        Card(
            modifier = Modifier.width(420.dp),
            shape = MaterialTheme.shapes.extraLarge,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Column(
                modifier = Modifier.padding(Dimens.spacing_l),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Title ──────────────────────────────────────────────────────
                Text(
                    text = stringResource(Res.string.sys_test_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(Dimens.spacing_xs))
                // The device name is inserted into the localized label with String.format. The
                // resource string supplies the placeholder.
                Text(
                    text = stringResource(Res.string.sys_test_device_label).format(sysDeviceName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(Modifier.height(Dimens.spacing_l))

                // ── Body — varies by state ─────────────────────────────────────
                when (testState.value) {
                    SysTestState.Idle -> {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = null,
                            modifier = Modifier.size(Dimens.size_xl),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(Dimens.spacing_m))
                        Text(
                            text = stringResource(Res.string.sys_test_instruction_idle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(Dimens.spacing_l))
                        // playTone sets the phase to Playing before it launches anything, so this
                        // button disappears on the next recomposition and cannot start a second
                        // run from this screen.
                        Button(
                            onClick = { playTone(scope, testState, amplitudes, selectedSystemDeviceId) },
                            content = { Text(stringResource(Res.string.sys_test_play)) },
                        )
                    }

                    SysTestState.Playing -> {
                        // Pulsating speaker icon.
                        val infiniteTransition = rememberInfiniteTransition()
                        // The alpha runs from 0.5 to 1 in 500 ms and then back, so one full pulse
                        // takes one second. The transition exists only inside this branch, so it
                        // restarts on every entry to Playing.
                        val pulseAlpha by infiniteTransition.animateFloat(
                            initialValue = 0.5f,
                            targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(500, easing = EaseInOut),
                                repeatMode = RepeatMode.Reverse,
                            ),
                        )
                        // Animated amplitude visualiser.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_m),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon column keeps its own width. The visualizer, with weight 1f,
                            // fills the rest of the row at a fixed height of 80 dp.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(Dimens.size_xl),
                                    tint = MaterialTheme.colorScheme.primary.copy(alpha = pulseAlpha),
                                )
                            }
                            // Bars.
                            AudioVisualizer(
                                amplitudes = amplitudes.value,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(80.dp),
                            )
                        }
                        Spacer(Modifier.height(Dimens.spacing_s))
                        Text(
                            text = stringResource(Res.string.sys_test_status_playing),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // This phase is reached only after the animation has been cancelled, so
                    // amplitudes no longer changes here.
                    SysTestState.Result -> {
                        // Checkmark confirmation state.
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(Dimens.size_xl),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(Dimens.spacing_m))
                        Text(
                            text = stringResource(Res.string.sys_test_confirm_question),
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(Dimens.spacing_l))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Retry runs the same path as Play: the bars are cleared, the phase
                            // goes back to Playing, and a fresh pair of coroutines starts.
                            OutlinedButton(
                                onClick = {
                                    playTone(scope, testState, amplitudes, selectedSystemDeviceId)
                                },
                                content = { Text(stringResource(Res.string.sys_test_retry)) },
                            )
                            // Besides dismissal, this is the only way out of the flow. No heard or
                            // not-heard answer is returned to the caller.
                            Button(
                                onClick = onClose,
                                content = { Text(stringResource(Res.string.sys_test_done)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Preview composable for [SystemTestWindow] in its Idle state.
 */
@Preview
@Composable
private fun SystemTestWindowPreview() {
    // A null device id is enough for a static render of the Idle phase. No sound plays unless Play
    // is pressed in an interactive preview.
    GarvozoTheme {
        SystemTestWindow(
            selectedSystemDeviceId = null,
            sysDeviceName = "Built-in Speakers",
            onClose = {},
        )
    }
}

/**
 * Starts a tone test on [deviceId]: updates [testState] to [SysTestState.Playing],
 * clears [amplitudes], launches an amplitude animation coroutine, and plays the
 * tone on [Dispatchers.IO]. On completion transitions to [SysTestState.Result].
 */
private fun playTone(
    scope: kotlinx.coroutines.CoroutineScope,
    testState: androidx.compose.runtime.MutableState<SysTestState>,
    amplitudes: androidx.compose.runtime.MutableState<List<Float>>,
    deviceId: String?,
) {
    // This assignment is synchronous, before the launch, so the UI switches to Playing even before
    // the coroutine first runs.
    testState.value = SysTestState.Playing
    // Clearing here keeps bars from the previous attempt out of a retry.
    amplitudes.value = emptyList()
    scope.launch {
        // Animate bars while tone plays.
        val animJob = launch {
            // Elapsed time is measured on the wall clock, not by counting ticks, so the wave keeps
            // its 200 ms period even when a delay overruns.
            val startTime = System.currentTimeMillis()
            while (true) {
                val elapsed = System.currentTimeMillis() - startTime
                // The phase is the position within a 200 ms cycle, in the range 0 to 1. For
                // example, an elapsed time of 250 ms gives 50 / 200 = 0.25.
                val phase = (elapsed % 200).toDouble() / 200.0
                // The sine is clamped to 0..1 before it is scaled, so values stay between 0.4 and
                // 1.0. At phase 0.25, sin is 1, giving 1.0. At phase 0.75, sin is −1, which is
                // clamped to 0, giving 0.4. The negative half of each cycle therefore stays flat
                // at 0.4.
                val amp = 0.4f + 0.6f * sin(phase * PI * 2).toFloat().coerceIn(0f, 1f)
                // A new list is assigned on each tick so the state change is observed. Keeping the
                // last 30 samples at 40 ms apart shows about 1.2 seconds of history.
                amplitudes.value = (amplitudes.value + amp).takeLast(30)
                // With about five samples per 200 ms cycle, the bars show a coarse wave. The delay
                // is also the point where cancellation can stop this otherwise endless loop.
                delay(40L)
            }
        }
        // The outer coroutine suspends here until playTestSound returns. Meanwhile the animation
        // child keeps ticking on the scope's own dispatcher.
        withContext(Dispatchers.IO) {
            // "default" or an empty id falls back to the default device (null).
            val resolvedId = deviceId?.takeIf { it != "default" && it.isNotEmpty() }
            AudioCapture.playTestSound(resolvedId)
        }
        // Without this cancel, the loop would keep appending amplitudes forever, even after the
        // phase becomes Result.
        animJob.cancel()
        // This runs only after the sound call has returned and the animation has been cancelled,
        // so the Result screen appears once playback is finished.
        testState.value = SysTestState.Result
    }
}
