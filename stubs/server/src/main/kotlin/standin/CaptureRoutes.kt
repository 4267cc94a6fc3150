// Stand-in for the backend's capture paths: the WebSocket capture stream (/capture/stream), the
// upload of a session's system audio after the recording (POST /capture/{id}/audio/system, raw or
// multipart with the mic transcript) and the live-context partial summary (POST /summary/partial).
// Speech is turned into text by the engine stand-in (stubs/bin/loomfyd `transcribe`, found through
// GARVOZO_NATIVE_DIR): the stream writes the PCM it receives to a temporary WAV every few seconds
// and runs it, sends the text back and matches the session's keywords in it. The partial summary is
// plain extraction from the text sent. Cloud work is refused to an account without a paid plan and
// credits: the stream answers QUOTA_EXCEEDED, the paths 402.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.ContentType
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.jvm.javaio.copyTo
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Seconds of new audio the stream gathers before it transcribes them. */
private const val CHUNK_SECONDS = 5
/** A stream is finalized on its own past this many bytes of audio. */
private const val MAX_PAYLOAD_BYTES = 512L * 1024 * 1024

/** Cloud work needs a paid plan and credits (or unlimited ones). */
private fun Account.mayUseCloud() = plan in setOf("PRO", "MAX") && (isUnlimited || creditsAvailable > 0)

/** The longest session the account's plan allows. */
fun Account.maxSessionSeconds() = if (plan == "FREE") 1800 else 14400

/** Takes the cost of [seconds] of audio at [featureId]'s per-minute price from the account's credits. */
private fun Account.charge(featureId: String, seconds: Double) {
    if (isUnlimited || seconds <= 0) return
    val cost = Math.ceil(seconds / 60).toInt() * FEATURE_COSTS.getValue(featureId)
    creditsAvailable = (creditsAvailable - cost).coerceAtLeast(0)
    creditsConsumed += cost
}

fun Route.captureRoutes(store: Store) {
    webSocket("/capture/stream") { captureStream(store) }

    post("/capture/{id}/audio/system") {
        val user = call.authenticatedUser(store) ?: return@post
        val account = store.account(user.id)
        if (!account.mayUseCloud()) {
            return@post call.respond(HttpStatusCode.PaymentRequired, buildJsonObject { put("error", "Not enough credits for cloud transcription") })
        }
        val id = call.parameters["id"]!!
        val audio = File.createTempFile("standin-system", ".ogg")
        var micTranscript: String? = null
        try {
            if (call.request.contentType().match(ContentType.MultiPart.FormData)) {
                call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { part ->
                    when {
                        part is PartData.FileItem && part.name == "audio" -> audio.outputStream().use { part.provider().copyTo(it) }
                        part is PartData.FormItem && part.name == "micTranscript" -> micTranscript = part.value
                    }
                    part.dispose()
                }
            } else {
                audio.outputStream().use { call.receiveChannel().copyTo(it) }
            }
            val m = store.meetings.getOrPut(id) { newMeeting(id, user.id, null) }
            val result = withContext(Dispatchers.IO) { Engine.transcribe(audio) }
            val mic = micTranscript?.let { standInJson.parseToJsonElement(it).jsonArray }.orEmpty().map {
                val o = it.jsonObject
                Segment(o["speakerId"]?.jsonPrimitive?.intOrNull ?: -1, o["text"]!!.jsonPrimitive.content,
                    o["startTimeMs"]!!.jsonPrimitive.long, o["endTimeMs"]?.jsonPrimitive?.longOrNull ?: o["startTimeMs"]!!.jsonPrimitive.long)
            }
            synchronized(m) {
                m.segments += result.segments.map { it.copy(speakerId = 0) } + mic
                m.segments.sortBy { it.startTimeMs }
                call.request.headers["X-Summary-Language"]?.let { m.language = it }
                m.durationSeconds = maxOf(m.durationSeconds, result.durationSeconds.toLong())
                if (m.wantSummary && m.segments.isNotEmpty()) summarize(m) else m.status = "COMPLETED"
            }
            account.charge("BATCH_PER_MINUTE", result.durationSeconds)
            call.respond(buildJsonObject { put("status", "COMPLETED"); put("segments", m.segments.size) })
        } finally {
            audio.delete()
        }
    }

    post("/summary/partial") {
        val user = call.authenticatedUser(store) ?: return@post
        val account = store.account(user.id)
        if (!account.mayUseCloud() || (!account.isUnlimited && account.creditsAvailable < FEATURE_COSTS.getValue("PARTIAL_SUMMARY"))) {
            return@post call.respond(HttpStatusCode.PaymentRequired, buildJsonObject { put("error", "Not enough credits for a partial summary") })
        }
        val body = call.receive<JsonObject>()
        val text = body["text"]!!.jsonPrimitive.content.lines().joinToString(" ") { it.replace(Regex("^\\[[^]]*]\\s*"), "").trim() }.trim()
        if (text.isEmpty()) return@post call.respond(HttpStatusCode.UnprocessableEntity, buildJsonObject { put("error", "No text to summarize") })
        if (!account.isUnlimited) {
            account.creditsAvailable -= FEATURE_COSTS.getValue("PARTIAL_SUMMARY")
            account.creditsConsumed += FEATURE_COSTS.getValue("PARTIAL_SUMMARY")
        }
        val sentences = text.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val topic = Regex("[\\p{L}\\p{N}']+").findAll(text.lowercase()).map { it.value }.filter { it.length >= 4 }
            .groupingBy { it }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key })).firstOrNull()?.key
        val partial = Partial(UUID.randomUUID().toString(), body["startMs"]!!.jsonPrimitive.long, body["endMs"]!!.jsonPrimitive.long,
            sentences.take(2).joinToString(" "), topic)
        store.meetings[body["sessionId"]!!.jsonPrimitive.content]?.takeIf { it.userId == user.id }?.partials?.add(partial)
        call.respond(buildJsonObject {
            put("id", partial.id)
            put("startAudioTimeMs", partial.startAudioTimeMs)
            put("endAudioTimeMs", partial.endAudioTimeMs)
            put("summary", partial.summary)
            put("keyTopic", partial.keyTopic)
            put("createdAt", Instant.now().toString())
        })
    }
}

private fun newMeeting(id: String, userId: String, workspaceId: String?): Meeting {
    val now = Instant.now().toString()
    return Meeting(id, userId, workspaceId, "Recording ${now.take(16).replace('T', ' ')}", now, "RECORDING")
}

/**
 * One source's capture stream. The query names the session (taskId), the source, the audio format,
 * the keywords to look for, and whether the audio comes later by upload (uploadAtEnd) or the
 * session is transcribed on the device (preset=local): then no audio is transcribed here.
 */
private suspend fun DefaultWebSocketServerSession.captureStream(store: Store) {
    val q = call.request.queryParameters
    suspend fun refuse(message: String) {
        send(Frame.Text(buildJsonObject { put("type", "error"); put("message", message) }.toString()))
        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, message))
    }
    val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    val user = token?.let { store.userByAccessToken(it) } ?: return refuse("Unauthorized")
    val account = store.account(user.id)
    val taskId = q["taskId"] ?: return refuse("taskId is required")
    val cloud = q["preset"] != "local"
    val transcribes = cloud && q["uploadAtEnd"] != "true"
    if (cloud && !account.mayUseCloud()) return refuse("QUOTA_EXCEEDED")
    val key = user.id to taskId
    if (store.openStreams.any { it.first == user.id && it.second != taskId }) return refuse("MAX_CONCURRENT_SESSIONS")
    store.openStreams += key

    val m = store.meetings.getOrPut(taskId) { newMeeting(taskId, user.id, q["workspaceId"]) }
    q["language"]?.let { m.language = it }
    if (q["summary"] == "true") m.wantSummary = true
    val startedAt = q["startedAt"]?.toLongOrNull() ?: System.currentTimeMillis()
    val sampleRate = q["sampleRate"]?.toIntOrNull() ?: 16000
    val channels = q["channels"]?.toIntOrNull() ?: 1
    val blockAlign = channels * 2
    val bytesPerSecond = sampleRate * blockAlign
    val speakerId = if (q["source"] == "mic") -1 else 0
    val keywords = q["keywords"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val chunks = Channel<Pair<ByteArray, Long>>(Channel.UNLIMITED)
    var streamedBytes = 0L
    var pending = ByteArrayOutputStream()

    // Transcribes the chunks in order, off the receiving loop, and sends what it finds.
    val worker = launch(Dispatchers.IO) {
        for ((pcm, offsetMs) in chunks) {
            val wav = File.createTempFile("standin-stream", ".wav")
            val segments = try {
                writeWav(pcm, sampleRate, channels, wav)
                Engine.transcribe(wav).segments.map {
                    it.copy(speakerId = speakerId, startTimeMs = it.startTimeMs + offsetMs, endTimeMs = it.endTimeMs + offsetMs)
                }
            } catch (e: Exception) {
                println("[stand-in] transcription failed: ${e.message}")
                emptyList()
            } finally {
                wav.delete()
            }
            if (segments.isEmpty()) continue
            synchronized(m) { m.segments += segments; m.segments.sortBy { it.startTimeMs } }
            runCatching {
                send(Frame.Text(buildJsonObject {
                    put("type", "transcript"); put("isFinal", true)
                    put("segments", buildJsonArray {
                        segments.forEach { s -> add(buildJsonObject {
                            put("speakerId", s.speakerId); put("text", s.text); put("startTimeMs", s.startTimeMs); put("endTimeMs", s.endTimeMs)
                        }) }
                    })
                }.toString()))
                for (s in segments) for (k in keywords) {
                    if (Regex("(?i)(?<![\\p{L}\\p{N}])${Regex.escape(k)}(?![\\p{L}\\p{N}])").containsMatchIn(s.text)) {
                        synchronized(m) { m.matches += KeywordMatch(UUID.randomUUID().toString(), k, startedAt + s.startTimeMs, s.text) }
                        send(Frame.Text(buildJsonObject { put("type", "keyword"); put("keyword", k); put("phrase", s.text) }.toString()))
                    }
                }
            }
        }
    }

    // Hands on the gathered audio, cut at its quietest 20 ms in the last two seconds so words stay whole.
    fun cut(all: Boolean) {
        val bytes = pending.toByteArray()
        if (bytes.isEmpty()) return
        var at = bytes.size
        if (!all) {
            val frame = bytesPerSecond / 50 / blockAlign * blockAlign
            var best = Long.MAX_VALUE
            var pos = maxOf(0, bytes.size - 2 * bytesPerSecond) / blockAlign * blockAlign
            while (pos + frame <= bytes.size) {
                var energy = 0L
                for (i in pos until pos + frame step 2) {
                    val s = (bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)
                    energy += s.toLong() * s
                }
                if (energy < best) { best = energy; at = pos }
                pos += frame
            }
        }
        val offsetMs = (streamedBytes - bytes.size) * 1000 / bytesPerSecond
        chunks.trySend(bytes.copyOfRange(0, at) to offsetMs)
        pending = ByteArrayOutputStream().apply { write(bytes, at, bytes.size - at) }
    }

    var durationSeconds: Long? = null
    var finalizedBy: String? = null
    var finished = false
    fun finish() {
        if (finished) return
        finished = true
        store.openStreams -= key
        synchronized(m) {
            durationSeconds?.let { m.durationSeconds = maxOf(m.durationSeconds, it) }
            if (transcribes) { if (m.wantSummary && m.segments.isNotEmpty()) summarize(m) else m.status = "COMPLETED" }
            else if (cloud) m.status = "PROCESSING"
        }
        if (transcribes) account.charge("STREAM_PER_MINUTE", streamedBytes.toDouble() / bytesPerSecond)
    }
    try {
        for (frame in incoming) {
            when (frame) {
                is Frame.Binary -> if (transcribes) {
                    val data = frame.data
                    pending.write(data)
                    streamedBytes += data.size
                    if (pending.size() >= CHUNK_SECONDS * bytesPerSecond) cut(all = false)
                    val seconds = streamedBytes / bytesPerSecond
                    finalizedBy = when {
                        streamedBytes > MAX_PAYLOAD_BYTES -> "PAYLOAD_SIZE_LIMIT"
                        seconds >= account.maxSessionSeconds() -> "MAX_DURATION_LIMIT"
                        !account.isUnlimited && seconds >= account.creditsAvailable * 60L / FEATURE_COSTS.getValue("STREAM_PER_MINUTE") -> "QUOTA_EXHAUSTED"
                        else -> null
                    }
                    if (finalizedBy != null) { durationSeconds = seconds; break }
                }
                is Frame.Text -> {
                    val msg = runCatching { standInJson.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                    when (msg["type"]?.jsonPrimitive?.content) {
                        "stop" -> { durationSeconds = msg["durationSeconds"]?.jsonPrimitive?.longOrNull; break }
                        "update_speakers" -> synchronized(m) {
                            m.speakerNames.clear()
                            msg["speakers"]?.jsonObject?.forEach { (k, v) -> m.speakerNames[k] = v.jsonPrimitive.content }
                        }
                    }
                }
                else -> Unit
            }
        }
        cut(all = true)
        chunks.close()
        worker.join()
        // The session is complete before the client hears the stream end.
        finish()
        runCatching {
            if (finalizedBy != null) {
                send(Frame.Text(buildJsonObject { put("type", "auto_finalized"); put("reason", finalizedBy); put("durationSeconds", durationSeconds) }.toString()))
            }
            close(CloseReason(CloseReason.Codes.NORMAL, "finalized"))
        }
    } finally {
        chunks.close()
        finish()
    }
}

private fun writeWav(pcm: ByteArray, sampleRate: Int, channels: Int, file: File) {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(channels.toShort()).putInt(sampleRate).putInt(sampleRate * channels * 2)
        .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(pcm.size)
    file.outputStream().use { it.write(header.array()); it.write(pcm) }
}

/** The engine stand-in's `transcribe`, run on one audio file. */
private object Engine {
    class Result(val segments: List<Segment>, val durationSeconds: Double)

    private val binary get() = File(System.getenv("GARVOZO_NATIVE_DIR")?.takeIf { it.isNotBlank() } ?: "stubs/bin", "loomfyd")

    /** The engine asks for a model file; the stand-in's reads none, so a placeholder serves. */
    private val model by lazy { File.createTempFile("standin-model", ".bin").apply { writeText("stand-in"); deleteOnExit() } }

    fun transcribe(audio: File): Result {
        val p = ProcessBuilder(binary.path, "transcribe", "--model", model.path, "--audio", audio.path, "--format", "json")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "engine exited with ${p.exitValue()}" }
        val json = standInJson.parseToJsonElement(out).jsonObject
        // The engine gives times in centiseconds.
        val segments = json["segments"]!!.jsonArray.map {
            val o = it.jsonObject
            Segment(0, o["text"]!!.jsonPrimitive.content, o["start"]!!.jsonPrimitive.long * 10, o["end"]!!.jsonPrimitive.long * 10)
        }
        return Result(segments, json["audio_duration_sec"]?.jsonPrimitive?.content?.toDouble() ?: 0.0)
    }
}
