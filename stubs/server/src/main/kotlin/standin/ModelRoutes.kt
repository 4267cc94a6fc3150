// Stand-in for the host the local models are downloaded from (GARVOZO_MODELS_URL):
// GET /models/{file} answers, for a Whisper model (ggml-*.bin) or a diarization model (*.onnx),
// a generated placeholder of a modest size. Not real weights; the engine stand-in (stubs/bin)
// accepts it. See the README.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

private const val MODEL_BYTES = 256 * 1024

fun Route.modelRoutes(store: Store) {
    get("/models/{file}") {
        val file = call.parameters["file"].orEmpty()
        if (!(file.startsWith("ggml-") && file.endsWith(".bin")) && !file.endsWith(".onnx")) {
            return@get call.respond(HttpStatusCode.NotFound)
        }
        val header = "stand-in placeholder for $file, no weights\n".toByteArray()
        val body = ByteArray(MODEL_BYTES) { i -> if (i < header.size) header[i] else ('a' + i % 26).code.toByte() }
        call.respondBytes(body, ContentType.Application.OctetStream)
    }
}
