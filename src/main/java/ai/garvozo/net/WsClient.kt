package ai.garvozo.net

import ai.garvozo.TranscriptSegmentDto
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The capture stream to the backend: one WebSocket per recorded source at `<api>/capture/stream`
 * (the API URL with http turned into ws). Binary frames carry the raw PCM; text frames carry JSON
 * messages: `update_speakers` and `stop` from the client; `transcript`, `keyword`, `error` and
 * `auto_finalized` from the server, which closes the socket after the last two.
 */
object WsClient {
    private val client by lazy { HttpClient(CIO) { install(WebSockets) } }
    private val json = Json { ignoreUnknownKeys = true }

    /** The capture stream's URL: [ApiEndpoints.http] with http(s) turned into ws(s). */
    val captureStreamUrl: String get() = ApiEndpoints.http.replaceFirst("http", "ws") + "/capture/stream"

    @Serializable
    private data class ServerMessage(
        val type: String,
        val segments: List<TranscriptSegmentDto> = emptyList(),
        val isFinal: Boolean = false,
        val keyword: String? = null,
        val phrase: String? = null,
        val message: String? = null,
        val reason: String? = null,
        val durationSeconds: Long? = null,
    )

    class Streamer internal constructor(private val outgoing: Channel<Frame>, private val closed: CompletableDeferred<Unit>) {
        @Volatile internal var stopping = false
        val send: ((ByteArray, Int) -> Unit)? = { buf, n -> outgoing.trySend(Frame.Binary(true, buf.copyOf(n))) }
        val sendText: ((String) -> Unit)? = { text -> outgoing.trySend(Frame.Text(text)) }

        /** Tells the server the recording ended after [durationSeconds] and waits until it closes the stream. */
        suspend fun stop(durationSeconds: Long?) {
            stopping = true
            outgoing.trySend(Frame.Text("""{"type":"stop","durationSeconds":${durationSeconds ?: "null"}}"""))
            outgoing.close()
            closed.await()
        }
    }

    fun openCaptureStream(
        scope: CoroutineScope,
        source: String,
        sampleRate: Int,
        channels: Int,
        taskId: String,
        keywordsForSession: List<String>,
        onKeyword: (keyword: String, phrase: String) -> Unit,
        enableSummariesAndKeywords: Boolean,
        summaryLanguage: String,
        enableDiarization: Boolean,
        streamRealtime: Boolean,
        transcriptionPresetId: String,
        accessToken: String?,
        onServerError: (String) -> Unit,
        onTranscript: ((List<TranscriptSegmentDto>, Boolean) -> Unit)?,
        onAutoFinalize: (reason: String, durationSeconds: Long?) -> Unit,
        recordingStartTimeMs: Long?,
        telemetryDeviceId: String?,
        workspaceId: String?,
        uploadAtEnd: Boolean,
    ): Streamer {
        val outgoing = Channel<Frame>(Channel.UNLIMITED)
        val closed = CompletableDeferred<Unit>()
        val streamer = Streamer(outgoing, closed)
        // On IO, so a caller blocking its own thread in stop() does not hold up the socket.
        scope.launch(Dispatchers.IO) {
            // The error and auto-finalize the server ends a stream with are handed on only after the
            // stream has closed, so a handler that stops the recording (and so this streamer) does
            // not wait on the stream it is called from.
            var serverError: String? = null
            var finalized: ServerMessage? = null
            var failure: String? = null
            try {
                client.webSocket(captureStreamUrl, request = {
                    accessToken?.let { header("Authorization", "Bearer $it") }
                    parameter("taskId", taskId); parameter("source", source)
                    parameter("sampleRate", sampleRate); parameter("channels", channels)
                    parameter("keywords", keywordsForSession.joinToString(","))
                    parameter("summary", enableSummariesAndKeywords); parameter("language", summaryLanguage)
                    parameter("diarization", enableDiarization); parameter("realtime", streamRealtime)
                    parameter("preset", transcriptionPresetId); parameter("uploadAtEnd", uploadAtEnd)
                    recordingStartTimeMs?.let { parameter("startedAt", it) }
                    telemetryDeviceId?.let { parameter("deviceId", it) }
                    workspaceId?.let { parameter("workspaceId", it) }
                }) {
                    val writer = launch { for (frame in outgoing) send(frame) }
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val msg = runCatching { json.decodeFromString<ServerMessage>(frame.readText()) }.getOrNull() ?: continue
                        when (msg.type) {
                            "transcript" -> onTranscript?.invoke(msg.segments, msg.isFinal)
                            "keyword" -> onKeyword(msg.keyword.orEmpty(), msg.phrase.orEmpty())
                            "error" -> serverError = msg.message.orEmpty()
                            "auto_finalized" -> finalized = msg
                        }
                    }
                    writer.cancel()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                failure = e.message.orEmpty()
            } finally {
                outgoing.close()
                closed.complete(Unit)
            }
            finalized?.let { onAutoFinalize(it.reason.orEmpty(), it.durationSeconds) }
            when {
                serverError != null -> onServerError(serverError!!)
                !streamer.stopping -> onServerError(failure ?: "WebSocket closed")
            }
        }
        return streamer
    }
}
