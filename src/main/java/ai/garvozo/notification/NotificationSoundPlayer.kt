/*
 * Builds each event's sound as a sequence of sine tones and plays it on a new daemon thread, so
 * callers never wait for audio. Every call opens its own output line, so sounds from close calls
 * may overlap. NoOpNotificationSoundPlayer overrides all four events with nothing, so it can be
 * passed in wherever sound should stay off.
 */
package ai.garvozo.notification

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/**
 * Short tones for events, each its own pitch pattern, played on the default output in the
 * background. Without an output device nothing is played.
 */
open class NotificationSoundPlayer {
    open fun playKeywordDetected() = play(880.0 to 120, 1320.0 to 160)

    open fun playBalanceWarning5Min() = play(660.0 to 250)

    open fun playBalanceWarning2Min() = play(660.0 to 180, 660.0 to 180)

    open fun playRecordingStopped() = play(520.0 to 200, 390.0 to 300)

    /** Each tone is a frequency in Hz and a length in milliseconds. */
    private fun play(vararg tones: Pair<Double, Int>) {
        thread(isDaemon = true, name = "notification-sound") {
            // Any failure, such as an unavailable line, is caught and logged, and the thread
            // simply ends.
            runCatching {
                // The format is 16-bit signed mono and little-endian, which is why each sample
                // fills two bytes, low byte first.
                val format = AudioFormat(SAMPLE_RATE, 16, 1, true, false)
                AudioSystem.getSourceDataLine(format).use { line ->
                    line.open(format)
                    line.start()
                    tones.forEach { (hz, ms) ->
                        val samples = (SAMPLE_RATE * ms / 1000).toInt()
                        val buffer = ByteArray(samples * 2)
                        for (i in 0 until samples) {
                            // The 0.3 factor keeps the peak near 9830, well inside the Short
                            // range, so the tone is quieter and never clips.
                            val value = (sin(2 * PI * hz * i / SAMPLE_RATE) * 0.3 * Short.MAX_VALUE).toInt()
                            buffer[2 * i] = value.toByte()
                            buffer[2 * i + 1] = (value shr 8).toByte()
                        }
                        line.write(buffer, 0, buffer.size)
                    }
                    // This waits until the queued audio has played; without it, use would close
                    // the line and cut off the last tone.
                    line.drain()
                }
            }.onFailure { println("[NotificationSoundPlayer] no sound: ${it.message}") }
        }
    }

    private companion object {
        const val SAMPLE_RATE = 16_000f
    }
}

/** Plays nothing. */
object NoOpNotificationSoundPlayer : NotificationSoundPlayer() {
    override fun playKeywordDetected() = Unit
    override fun playBalanceWarning5Min() = Unit
    override fun playBalanceWarning2Min() = Unit
    override fun playRecordingStopped() = Unit
}
