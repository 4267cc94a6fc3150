/*
 * Runs LocalProcessingManager on real OGG recordings made with sox from the bundled speech sample,
 * with loomfyd as the engine, against the StandIn store. Each test enqueues a session's files and
 * waits on the jobs flow until that session's job is COMPLETED or FAILED. The meeting status and
 * file removal follow the job status, so those are polled separately. The tests cover success with
 * a summary, silence, a missing engine with a later retry, cancellation, and the recovery the
 * manager runs on construction.
 */
package ai.garvozo.record

import ai.garvozo.StandIn
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.record.service.JobStatus
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.service.ProcessingJob
import ai.garvozo.feature.record.service.WhisperLocalService.EmbeddingModel
import ai.garvozo.feature.record.service.WhisperLocalService.SegmentationModel
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.history.seedMeeting
import ai.garvozo.history.signedInRepository
import ai.garvozo.util.StorageUtils
import java.io.File
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Recordings and model files go in the shared StorageUtils folders, so each test uses a fresh UUID
 * as its session id.
 */
class LocalProcessingTest {
    private val speech = File("src/main/resources/composeResources/garvozo.composeapp.generated.resources/files/benchmark_audio.wav")
    /**
     * If GARVOZO_NATIVE_DIR is unset, the parent is null and File resolves "loomfyd" against the
     * working directory.
     */
    private val engine = File(System.getenv("GARVOZO_NATIVE_DIR"), "loomfyd")

    /** A Both recording of English speech as capture writes it: the system audio, and the mic hearing it (its echo). */
    private fun recording(): Pair<String, List<File>> {
        val id = UUID.randomUUID().toString()
        // Both files follow the session_<id>_<source>.ogg naming and hold the same audio, so the
        // mic track is an exact copy of the system track.
        val files = listOf("system", "mic").map { File(StorageUtils.recordingsDir, "session_${id}_$it.ogg") }
        // sox picks the OGG encoding from the extension. A non-zero exit fails the test, and
        // inheritIO puts sox's output in the test log.
        files.forEach { assertEquals(0, ProcessBuilder("sox", speech.path, it.path).inheritIO().start().waitFor()) }
        return id to files
    }

    private fun manager(repo: HistoryRepository = signedInRepository().first): LocalProcessingManager {
        val names = listOf(WhisperModel.Tiny.fileName, SegmentationModel.Pyannote30.fileName, EmbeddingModel.NemoTitanetLarge.fileName)
        // A file is written under each model name so the manager finds the Tiny, Pyannote30 and
        // NemoTitanetLarge models present; modelId "tiny" selects the first.
        names.forEach { File(StorageUtils.modelsDir, it).writeText("stand-in model") }
        // Each manager gets its own temporary settings folder.
        return LocalProcessingManager(repo, AppSettingsRepository(createTempDirectory().toFile()), SystemAudioUploadQueue(repo))
    }

    private fun LocalProcessingManager.process(id: String, files: List<File>, wantSummary: Boolean = false): ProcessingJob {
        // The first file is the main audio and the rest go as extra tracks: for a Both recording
        // that is system, then mic.
        enqueue(id, files[0], wantSummary = wantSummary, modelId = "tiny", extraAudioFiles = files.drop(1))
        return awaitEnd(id)
    }

    private fun LocalProcessingManager.awaitEnd(id: String): ProcessingJob = runBlocking {
        withTimeout(120_000) {
            // This waits up to 120 s for a jobs list in which this session has ended. single then
            // throws if the list holds more than one job for it.
            jobs.first { list -> list.any { it.sessionId == id && it.status in setOf(JobStatus.COMPLETED, JobStatus.FAILED) } }
                .single { it.sessionId == id }
        }
    }

    /** The job's status is set before its remote status and before its files go: waits for those. */
    private fun eventually(check: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!check()) delay(50) } }

    @Test
    fun `a recording is transcribed by the engine, its echo cancelled, the transcript uploaded, its summary asked for and the files removed`() {
        val (id, files) = recording()
        val (repo, user) = signedInRepository()
        // PRO with 100 credits, so the summary request is allowed.
        StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = 100; creditsLimit = 100 }
        val job = manager(repo).process(id, files, wantSummary = true)

        assertEquals(JobStatus.COMPLETED, job.status)
        val meeting = StandIn.store.meetings.getValue(id)
        assertTrue(meeting.segments.isNotEmpty() && meeting.segments.all { it.text.isNotBlank() })
        // The mic only heard the system audio: after echo cancellation nothing of it is left as the user's (-1).
        assertTrue(meeting.segments.none { it.speakerId == -1 }, "${meeting.segments}")
        assertTrue(meeting.segments.all { it.startTimeMs in 0..it.endTimeMs && it.endTimeMs <= 6_710 }, "${meeting.segments}")
        assertEquals("COMPLETED", meeting.status)
        assertTrue(!meeting.summary.isNullOrBlank())
        // The files are removed after the job ends, hence the poll rather than a direct check.
        eventually { files.none { it.exists() } }
    }

    @Test
    fun `a silent recording is reported as no speech and its file removed`() {
        val id = UUID.randomUUID().toString()
        val mic = File(StorageUtils.recordingsDir, "session_${id}_mic.ogg")
        // -n gives sox a null input, which trim 0 3 turns into 3 s of 16 kHz mono silence. -D
        // turns off dithering so the samples stay zero.
        assertEquals(0, ProcessBuilder("sox", "-D", "-n", "-r", "16000", "-c", "1", mic.path, "trim", "0", "3").inheritIO().start().waitFor())
        val job = manager().process(id, listOf(mic))

        // Silence is not a failure: the job completes and carries this message in error.
        assertEquals(JobStatus.COMPLETED to "No speech detected", job.status to job.error)
        // Marked at the stand-in: from UPLOADING_TRANSCRIPT to done, with no transcript.
        StandIn.store.meetings.getValue(id).let { assertEquals("COMPLETED" to 0, it.status to it.segments.size) }
        eventually { !mic.exists() }
    }

    @Test
    fun `without the engine the job fails and keeps the recording, and History's retry then transcribes it`() {
        val (id, files) = recording()
        val lpm = manager()
        // Execute permission is removed for every user. The finally block restores it even if
        // process() throws, otherwise later tests would find no runnable engine.
        engine.setExecutable(false, false)
        val job = try { lpm.process(id, files) } finally { engine.setExecutable(true, false) }

        assertEquals(JobStatus.FAILED, job.status)
        val meeting = StandIn.store.meetings.getValue(id)
        // The meeting was read once and is polled for its status, which follows the failed job.
        eventually { meeting.status == "ERROR" }
        assertTrue(files.all { it.exists() })

        lpm.retryLocalProcessing(id, wantSummary = false)
        // Until the retried job leaves FAILED, awaitEnd would return the old failure at once.
        // single also requires the retry to reuse the session's one job entry.
        runBlocking { withTimeout(10_000) { lpm.jobs.first { l -> l.single { it.sessionId == id }.status != JobStatus.FAILED } } }
        assertEquals(JobStatus.COMPLETED, lpm.awaitEnd(id).status)
        assertTrue(meeting.segments.isNotEmpty())
        eventually { files.none { it.exists() } }
    }

    @Test
    fun `a job canceled from History stops, keeps its recording and the session shows the error`() {
        val (id, files) = recording()
        val lpm = manager()
        runBlocking {
            lpm.enqueue(id, files[0], wantSummary = false, modelId = "tiny", extraAudioFiles = files.drop(1))
            // The cancel has to hit a running job, so this waits up to 60 s for TRANSCRIBING.
            withTimeout(60_000) { lpm.jobs.first { list -> list.any { it.sessionId == id && it.status == JobStatus.TRANSCRIBING } } }
        }
        lpm.cancelJob(id)
        // The worker runs one job at a time: once the next one is done, the canceled one has ended.
        val (next, nextFiles) = recording()
        // Only the system file is passed for the second session; the job only serves to show that
        // the worker has moved on.
        lpm.process(next, nextFiles.take(1))

        assertEquals(JobStatus.FAILED to "Canceled by user", lpm.jobs.value.single { it.sessionId == id }.let { it.status to it.error })
        assertEquals("ERROR", StandIn.store.meetings.getValue(id).status)
        assertTrue(StandIn.store.meetings.getValue(id).segments.isEmpty() && files.all { it.exists() })
        // A canceled job keeps its files, so the test deletes them itself.
        files.forEach { it.delete() }
    }

    @Test
    fun `at start, sessions an earlier run left unfinished show an error, a retryable one when their upload is blocked`() {
        val (repo, user) = signedInRepository()
        // The seeds are meetings left in a local-processing or upload status, with nothing
        // processing them.
        val stuck = seedMeeting(user, "Stuck", "2026-01-05T10:00:00Z", status = "TRANSCRIBING_LOCAL")
        val blocked = seedMeeting(user, "Blocked", "2026-01-05T11:00:00Z", status = "UPLOADING_TRANSCRIPT")
        // The audio and a marker with quotaBlocked true are written beside the blocked session, as
        // a blocked upload leaves them.
        val upload = listOf("_system.ogg" to "audio", ".upload.json" to """{"sessionId":"${blocked.id}","quotaBlocked":true}""")
            .map { (suffix, text) -> File(StorageUtils.recordingsDir, "session_${blocked.id}$suffix").apply { writeText(text) } }
        // Only construction is needed: no further call is made before the statuses change.
        manager(repo)

        eventually { stuck.status == "ERROR" && blocked.status == "RETRYABLE_ERROR" }
        // The recordings folder is shared, so these files are removed to keep them out of later
        // tests.
        upload.forEach { it.delete() }
    }
}
