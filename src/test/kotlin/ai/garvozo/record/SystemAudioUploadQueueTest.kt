/*
 * Checks SystemAudioUploadQueue against the StandIn store over a temporary recordings folder, with
 * a clock the test controls. Each queue() call builds a new queue over the same folder and returns
 * only after that queue's launched work ends. Anything one step leaves behind is therefore read
 * back from the marker files by the next queue. One test follows a 402 refusal through to a manual
 * retry, and the other follows backoff timing up to the attempt cap.
 */
package ai.garvozo.record

import ai.garvozo.StandIn
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The system-audio upload queue over a recordings folder of its own, against the stand-in. */
class SystemAudioUploadQueueTest {
    /**
     * JUnit Jupiter makes a new instance per test by default, so each test gets its own folder.
     */
    private val dir = Files.createTempDirectory("recordings").toFile()
    /**
     * The queue reads this field through its clock lambda, so a test moves time by changing it.
     */
    private var now = 1_000_000L

    /** Runs [block] on a queue whose own launches have ended when this returns. */
    private fun <T> queue(repo: HistoryRepository, maxAttempts: Int = 50, block: suspend SystemAudioUploadQueue.() -> T): T =
        runBlocking { coroutineScope { SystemAudioUploadQueue(repo, dir, { now }, this, maxAttempts = maxAttempts).block() } }

    /** The session's system recording: the shipped speech sample as OGG. */
    private fun recording(id: String) = File(dir, "session_${id}_system.ogg").also {
        val wav = "src/main/resources/composeResources/garvozo.composeapp.generated.resources/files/benchmark_audio.wav"
        assertEquals(0, ProcessBuilder("sox", wav, it.path).inheritIO().start().waitFor())
    }

    @Test
    fun `a 402 blocks the upload until a manual retry, which sends the audio with the mic transcript`() {
        val (client, user) = StandIn.signedInClient()
        val repo = HistoryRepository(client)
        val id = UUID.randomUUID().toString()
        val ogg = recording(id)
        // The mic transcript goes in a sidecar file next to the audio, with speaker -1 for the
        // user's own words.
        val sidecar = File(dir, "session_$id.mic.json").apply { writeText("""[{"speakerId":-1,"text":"my own words","startTimeMs":0,"endTimeMs":900}]""") }

        queue(repo) { enqueue(id, "en") }
        // A new queue reads the marker, which shows that the blocked state lives in the folder.
        val blocked = queue(repo) { readMarker(id)!! }
        // A 402 blocks without counting an attempt: the attempt count stays 0 and the audio is
        // kept.
        assertTrue(blocked.quotaBlocked && blocked.attempt == 0 && ogg.exists())
        assertEquals(setOf(id), queue(repo) { blockedUploadSessionIds() })

        StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = 100; hasPaidMembership = true }
        queue(repo) { retry(id) }
        // After the upload the audio, the mic sidecar and the upload marker are all gone.
        assertFalse(ogg.exists() || sidecar.exists() || File(dir, "session_$id.upload.json").exists())
        val segments = StandIn.store.meetings.getValue(id).segments
        // The stored segments must hold both the sidecar's mic words at -1 and speaker 0 from the
        // uploaded audio.
        assertTrue(segments.any { it.speakerId == -1 && it.text == "my own words" } && segments.any { it.speakerId == 0 })
    }

    @Test
    fun `failed uploads back off five seconds, then three times longer, and give up at the attempt cap`() {
        // Nothing listens on port 1 at the loopback address, so every upload fails to connect.
        val repo = HistoryRepository(StandIn.signedInClient().first, baseUrl = "http://127.0.0.1:1")
        val id = UUID.randomUUID().toString()
        recording(id)
        fun marker() = queue(repo) { readMarker(id)!! }

        queue(repo, maxAttempts = 3) { enqueue(id, null) }
        // The failed first try gives attempt 1, with the next try 5000 ms from now.
        assertEquals(1 to now + 5_000, marker().let { it.attempt to it.nextAttemptAtMillis })

        now += 4_999
        // At 4999 ms the upload is not yet due, so the attempt count stays at 1.
        queue(repo, maxAttempts = 3) { processDue() }
        assertEquals(1, marker().attempt)
        now += 1
        queue(repo, maxAttempts = 3) { processDue() }
        // At exactly 5000 ms it is retried. The second failure sets the next try 15000 ms away,
        // three times the first delay.
        assertEquals(2 to now + 15_000, marker().let { it.attempt to it.nextAttemptAtMillis })

        now += 15_000
        queue(repo, maxAttempts = 3) { processDue() }
        // The third failure reaches the cap of 3 attempts, and the upload gives up.
        assertTrue(marker().gaveUp)
        // A given-up upload is listed with the blocked ones, so it can be retried by hand.
        assertEquals(setOf(id), queue(repo) { blockedUploadSessionIds() })
    }
}
