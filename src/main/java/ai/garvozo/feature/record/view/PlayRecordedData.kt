/*
 * Plays a captured PCM buffer on the chosen output device, using the sample rate and channel count
 * currently held in Compose state.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Plays [recordedData] through [outputDeviceId]. */
internal suspend fun playRecordedData(
    recordedData: MutableState<ByteArray?>,
    outputDeviceId: String,
    sampleRate: MutableIntState,
    channels: MutableIntState,
) {
    // Nothing plays while no recording is stored.
    recordedData.value?.let { data ->
        AudioCapture.playPcmData(data, sampleRate.intValue, channels.intValue, outputDeviceId)
    }
}
