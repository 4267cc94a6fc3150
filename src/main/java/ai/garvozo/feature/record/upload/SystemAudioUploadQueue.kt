package ai.garvozo.feature.record.upload

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.util.StorageUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Durable upload queue for system-audio OGG recordings.
 *
 * Each pending upload is tracked by a `.upload.json` marker next to the
 * `.ogg` file in the recordings directory: upload → delete ogg, mic sidecar
 * and marker on success, or reschedule with exponential backoff on failure.
 */
class SystemAudioUploadQueue(
    private val historyRepository: HistoryRepository,
    private val recordingsDir: File = StorageUtils.recordingsDir,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)),
    private val tickMillis: Long = 10_000L,
    private val maxAttempts: Int = 50,
) {

    // ignoreUnknownKeys lets markers with extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val mutex = Mutex()
    private val workerStarted = AtomicBoolean(false)

    @Serializable
    data class Marker(
        val sessionId: String,
        val language: String? = null,
        val attempt: Int = 0,
        val nextAttemptAtMillis: Long = 0L,
        val quotaBlocked: Boolean = false,
        val gaveUp: Boolean = false,
    )

    private fun markerFile(sessionId: String) =
        File(recordingsDir, "session_${sessionId}.upload.json")

    private fun oggFile(sessionId: String) =
        File(recordingsDir, "session_${sessionId}_system.ogg")

    private fun micSidecarFile(sessionId: String) =
        File(recordingsDir, "session_${sessionId}.mic.json")

    private fun writeMarker(marker: Marker) {
        recordingsDir.mkdirs()
        val target = markerFile(marker.sessionId)
        // The thread id and nanoTime make the temp name unique, so concurrent writers never share
        // a temp file. The rename means readers never see a half-written marker.
        val tmp = File(recordingsDir, "${target.name}.${Thread.currentThread().threadId()}.${System.nanoTime()}.tmp")
        tmp.writeText(json.encodeToString(Marker.serializer(), marker))
        // If the rename fails while the target exists, the target is deleted and the rename
        // retried. Copying is the last resort.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        }
    }

    internal fun readMarker(sessionId: String): Marker? {
        val f = markerFile(sessionId)
        if (!f.exists()) return null
        // An unreadable or corrupt marker counts as absent, so attempt skips it.
        return runCatching { json.decodeFromString(Marker.serializer(), f.readText()) }.getOrNull()
    }

    private fun deleteMarker(sessionId: String) {
        markerFile(sessionId).delete()
    }

    /**
     * Register a completed system-audio OGG for upload and try it right away.
     * The worker (or [processDue]) will upload and, on success, delete both
     * the `.ogg` and the `.upload.json` marker.
     */
    fun enqueue(sessionId: String, language: String?) {
        // The marker is written before the upload starts, so a crash still leaves it for
        // processDue.
        writeMarker(Marker(sessionId = sessionId, language = language))
        scope.launch { attempt(sessionId) }
    }

    /**
     * One drain tick: upload every pending marker that is due (not
     * quota-blocked, not given up, backoff elapsed).
     */
    suspend fun processDue() {
        recoverOrphanedSidecars()
        val now = nowMillis()
        val files = recordingsDir.listFiles { f ->
            f.name.startsWith("session_") && f.name.endsWith(".upload.json")
        } ?: emptyArray()
        // Markers that fail to decode are skipped but stay on disk.
        val due = files.mapNotNull {
            runCatching {
                json.decodeFromString(Marker.serializer(), it.readText())
            }.getOrNull()
        }
            .filter { !it.quotaBlocked && !it.gaveUp && it.nextAttemptAtMillis <= now }
            .sortedBy { it.nextAttemptAtMillis }
        for (m in due) {
            attempt(m.sessionId)
        }
    }

    /**
     * Recreate the marker for any session that still has a mic sidecar and a
     * non-empty ogg but no `.upload.json`, so the upload is picked up again.
     */
    private fun recoverOrphanedSidecars() {
        val markerIds = (recordingsDir.listFiles { f ->
            f.name.startsWith("session_") && f.name.endsWith(".upload.json")
        } ?: emptyArray()).map { it.name.removePrefix("session_").removeSuffix(".upload.json") }.toSet()
        val sidecars = recordingsDir.listFiles { f ->
            f.name.startsWith("session_") && f.name.endsWith(".mic.json")
        } ?: emptyArray()
        for (sc in sidecars) {
            val sessionId = sc.name.removePrefix("session_").removeSuffix(".mic.json")
            if (sessionId in markerIds) continue
            // The marker is checked again here, since enqueue may have written one after the listing.
            if (!markerFile(sessionId).exists() && oggFile(sessionId).let { it.exists() && it.length() > 0L }) {
                // A recreated marker has no language and starts at attempt 0.
                writeMarker(Marker(sessionId = sessionId))
            }
        }
    }

    /** Runs one [processDue] pass in the queue's scope. */
    fun resume() {
        scope.launch { processDue() }
    }

    // True only if the session's ogg exists and is not empty.
    private fun oggPresent(sessionId: String): Boolean =
        oggFile(sessionId).let { it.exists() && it.length() > 0L }

    /**
     * Session ids that still have a pending system-audio upload. Only counts
     * markers whose ogg actually exists.
     */
    fun pendingUploadSessionIds(): Set<String> {
        val files = recordingsDir.listFiles { f ->
            f.name.startsWith("session_") && f.name.endsWith(".upload.json")
        } ?: emptyArray()
        val result = mutableSetOf<String>()
        for (f in files) {
            val sessionId = f.name.removePrefix("session_").removeSuffix(".upload.json")
            // Markers are not decoded here, so blocked and given-up sessions are counted too.
            if (oggPresent(sessionId)) result += sessionId
        }
        return result
    }

    /**
     * Session ids whose pending upload is blocked and needs a manual retry:
     * cloud quota exceeded or the attempt cap was hit.
     */
    fun blockedUploadSessionIds(): Set<String> {
        val files = recordingsDir.listFiles { f ->
            f.name.startsWith("session_") && f.name.endsWith(".upload.json")
        } ?: emptyArray()
        return files.mapNotNull {
            runCatching { json.decodeFromString(Marker.serializer(), it.readText()) }.getOrNull()
        }.filter {
            (it.quotaBlocked || it.gaveUp) && oggPresent(it.sessionId)
        }.map { it.sessionId }.toSet()
    }

    /**
     * Manual retry: clear backoff flags and attempt the upload now.
     */
    fun retry(sessionId: String) {
        scope.launch {
            mutex.withLock {
                val m = readMarker(sessionId) ?: return@withLock
                writeMarker(
                    m.copy(nextAttemptAtMillis = 0L, quotaBlocked = false, gaveUp = false, attempt = 0)
                )
            }
            // The lock is released first because attempt takes the same lock itself.
            attempt(sessionId)
        }
    }

    /** Start the periodic ticker in the queue's scope (idempotent). */
    fun startWorker() {
        // compareAndSet ensures only one ticker loop ever starts.
        if (!workerStarted.compareAndSet(false, true)) return
        scope.launch {
            while (isActive) {
                // A failing pass is swallowed so the loop keeps ticking.
                runCatching { processDue() }
                delay(tickMillis)
            }
        }
    }

    private suspend fun attempt(sessionId: String) {
        // Kotlin's Mutex is not reentrant, so callers must not hold it when calling this. The
        // returns inside the lock still release it, because withLock is inline.
        mutex.withLock {
            val marker = readMarker(sessionId) ?: return
            // The flags are checked again because enqueue and retry come here without the
            // processDue filter, and a marker may have changed since processDue listed it.
            if (marker.quotaBlocked || marker.gaveUp || marker.nextAttemptAtMillis > nowMillis()) return

            val ogg = oggFile(sessionId)
            if (!ogg.exists() || ogg.length() <= 0L) {
                // Nothing to upload: drop the marker and any leftover mic sidecar.
                runCatching { micSidecarFile(sessionId).delete() }
                deleteMarker(sessionId)
                return
            }
            val micSidecar = micSidecarFile(sessionId).let { f ->
                if (f.exists()) runCatching { f.readText() }.getOrNull() else null
            }

            when (val res = historyRepository.uploadSystemAudio(
                sessionId,
                ogg,
                marker.language,
                micSidecar,
            )) {
                is Resource.Success -> {
                    // The ogg and sidecar are removed before the marker. If this stops partway,
                    // the marker survives, and the next attempt finds no ogg and cleans up.
                    runCatching { ogg.delete() }
                    runCatching { micSidecarFile(sessionId).delete() }
                    deleteMarker(sessionId)
                }
                is Resource.Error -> {
                    // A quota failure leaves the attempt count unchanged and sets only the block
                    // flag.
                    if (res.kind == ErrorKind.QuotaExceeded) {
                        // Quota errors stop automatic attempts until a manual retry.
                        writeMarker(marker.copy(quotaBlocked = true))
                    } else {
                        val next = marker.attempt + 1
                        // With the default of 50, the 50th consecutive non-quota failure marks the
                        // upload as given up.
                        if (next >= maxAttempts) {
                            writeMarker(marker.copy(attempt = next, gaveUp = true))
                        } else {
                            writeMarker(
                                marker.copy(
                                    attempt = next,
                                    nextAttemptAtMillis = nowMillis() + backoffMillis(next),
                                )
                            )
                        }
                    }
                }
                is Resource.Loading -> Unit
            }
        }
    }

    // Delay grows by three times per attempt from 5 s and is capped at 5 min on every step, so
    // large attempt counts cannot overflow. Attempts 1, 2, 3, 4 and 5 give 5 s, 15 s, 45 s, 135 s,
    // then 405 s capped to 300 s.
    private fun backoffMillis(attempt: Int): Long {
        val baseMillis = 5_000L
        val maxMillis = 5 * 60_000L
        var delayMs = baseMillis
        var i = 0
        val times = (attempt - 1).coerceAtLeast(0)
        while (i < times) {
            delayMs = (delayMs * 3).coerceAtMost(maxMillis)
            i++
        }
        return delayMs.coerceAtMost(maxMillis)
    }
}
