/*
 * A listed audio device: its id, optional name and kind.
 */
package ai.garvozo.audio

import ai.garvozo.audiocapture.AudioDeviceType

data class AudioDevice(val id: String, val name: String?, val type: AudioDeviceType)
