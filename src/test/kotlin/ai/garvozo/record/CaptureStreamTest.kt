/*
 * Streams audio through WsClient.openCaptureStream as a system-source session and collects the
 * transcripts, keyword hits, errors and auto-finalize notices that the server sends back. Each
 * call to token signs in a new user, made PRO with credits when paid. The stream helper sends the
 * bundled WAV's PCM in 65,536-byte frames. It then stops with the length in whole seconds, at
 * 32,000 bytes a second for 16 kHz mono two-byte samples.
 */
package ai.garvozo.record

import ai.garvozo.StandIn
import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.net.WsClient
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The cloud capture stream, through WsClient as the Record view model opens it, against the stand-in. */
class CaptureStreamTest {
    /**
     * The path is relative, so the tests rely on running from the module directory.
     */
    private val speech = File("src/main/resources/composeResources/garvozo.composeapp.generated.resources/files/benchmark_audio.wav")

    /** A new signed-in user's access token; [paid] makes the account PRO with credits, as only test code may. */
    private fun token(paid: Boolean, credits: Int = 500): String {
        val user = StandIn.signedInClient().second
        if (paid) StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = credits; creditsLimit = credits; hasPaidMembership = true }
        // Finds the token by matching the new user's id in the store's token map.
        return StandIn.store.accessTokens.entries.first { it.value == user.id }.key
    }

    private class Result(
        val segments: List<TranscriptSegmentDto>, val keywords: List<Pair<String, String>>, val errors: List<String>, val finalized: List<Pair<String, Long?>>,
    )

    /** Streams [pcm] (none when null) in the view model's 64 KiB frames, then stops, as a system-source realtime session. */
    private fun stream(token: String, pcm: ByteArray?, keywords: List<String> = emptyList()): Result {
        /**
         * These are thread-safe lists, since the callbacks may run on threads other than the
         * test's.
         */
        val segments = CopyOnWriteArrayList<TranscriptSegmentDto>()
        val hits = CopyOnWriteArrayList<Pair<String, String>>()
        val errors = CopyOnWriteArrayList<String>()
        val finalized = CopyOnWriteArrayList<Pair<String, Long?>>()
        /**
         * runBlocking waits for the coroutines started in this scope, which is passed to the
         * stream, so all callbacks are in before the lists are read.
         */
        runBlocking {
            val streamer = WsClient.openCaptureStream(
                scope = this, source = "system", sampleRate = 16000, channels = 1, taskId = UUID.randomUUID().toString(),
                keywordsForSession = keywords, onKeyword = { k, phrase -> hits += k to phrase },
                enableSummariesAndKeywords = true, summaryLanguage = "en", enableDiarization = true, streamRealtime = false,
                transcriptionPresetId = "cloud", accessToken = token, onServerError = { errors += it },
                onTranscript = { segs, _ -> segments += segs }, onAutoFinalize = { reason, seconds -> finalized += reason to seconds },
                recordingStartTimeMs = System.currentTimeMillis(), telemetryDeviceId = null, workspaceId = null, uploadAtEnd = false,
            )
            if (pcm != null) {
                // Each 65,536-byte frame holds 2.048 s of audio; when send is null, no frame goes
                // out.
                pcm.toList().chunked(65536).forEach { streamer.send?.invoke(it.toByteArray(), it.size) }
                // Integer division gives whole seconds, so 100,000 bytes stop as 3.
                streamer.stop(pcm.size / 32_000L)
            }
        }
        return Result(segments, hits, errors, finalized)
    }

    @Test
    fun `streamed speech comes back as transcript, and a word of it is detected as a keyword`() {
        // The audio stream yields PCM without the WAV header.
        val pcm = AudioSystem.getAudioInputStream(speech).use { it.readAllBytes() }
        val token = token(paid = true)
        val first = stream(token, pcm)
        assertEquals(emptyList(), first.errors)
        assertTrue(first.segments.isNotEmpty() && first.segments.all { it.text.isNotBlank() })
        // The longest word of the first transcript becomes the keyword for the second run.
        val word = first.segments.flatMap { it.text.split(" ") }.maxBy { it.length }

        val second = stream(token, pcm, keywords = listOf("zzz", word.uppercase()))
        // Only the uppercased word fires, not zzz, so matching ignores case and hits are reported
        // under the keyword as given.
        assertEquals(listOf(word.uppercase()), second.keywords.map { it.first }.distinct())
        assertTrue(second.keywords.all { word in it.second })
    }

    @Test
    fun `a free account is refused with the stream's quota error`() {
        // A null pcm sends nothing and skips stop, so the refusal alone fills errors.
        assertEquals(listOf("QUOTA_EXCEEDED"), stream(token(paid = false), pcm = null).errors)
    }

    @Test
    fun `the server finalizes a stream on its own when the credits run out`() {
        // One credit buys 60 / 13 seconds of streaming: the stream ends after its second frame (4 s).
        val pcm = AudioSystem.getAudioInputStream(speech).use { it.readAllBytes() }
        // Two frames carry 4.096 s, under the 60 / 13 s that one credit buys, while a third frame
        // would reach 6.144 s.
        assertEquals(listOf("QUOTA_EXHAUSTED" to 4L), stream(token(paid = true, credits = 1), pcm).finalized)
    }
}
