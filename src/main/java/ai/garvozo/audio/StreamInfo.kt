/*
 * Pairs an audio stream's sample rate with its channel count.
 */
package ai.garvozo.audio

data class StreamInfo(val sampleRate: Int, val channels: Int)
