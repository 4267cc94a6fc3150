package ai.garvozo.feature.history.data

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.InternalErrorResponse
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.data.isNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.cio.readChannel
import java.io.File
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable

class HistoryRepository(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Sube el audio del sistema capturado durante la sesión.
     *
     * Si [micTranscriptJson] no es null, lo enviamos como `micTranscript`
     * en un multipart junto al OGG. Si es null, enviamos el OGG crudo en el body.
     */
    suspend fun uploadSystemAudio(
        sessionId: String,
        file: File,
        language: String?,
        micTranscriptJson: String?,
    ): Resource<Unit> {
        val res: Resource<String> = try {
            val response = httpClient.post("$baseUrl/capture/$sessionId/audio/system") {
                if (language != null) {
                    header("X-Summary-Language", language)
                }
                if (micTranscriptJson != null) {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                // The part declares its size from file.length() and opens the file
                                // only when the body is written, so the whole OGG is never loaded
                                // into memory.
                                append(
                                    key = "audio",
                                    value = ChannelProvider(size = file.length()) { file.readChannel() },
                                    headers = Headers.build {
                                        append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
                                        // The part always goes out named system.ogg, whatever the
                                        // local file is called.
                                        append(HttpHeaders.ContentDisposition, "filename=\"system.ogg\"")
                                    },
                                )
                                append(
                                    key = "micTranscript",
                                    value = micTranscriptJson,
                                    headers = Headers.build {
                                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                                    },
                                )
                            },
                        ),
                    )
                } else {
                    // Without a transcript the OGG bytes are the whole request body, not a
                    // multipart part.
                    contentType(ContentType.Application.OctetStream)
                    setBody(file.readChannel())
                }
                // Uploads get up to 300_000 ms (5 minutes) for the request and between packets,
                // but only 15 s to connect.
                timeout {
                    requestTimeoutMillis = 300_000
                    connectTimeoutMillis = 15_000
                    socketTimeoutMillis = 300_000
                }
            }

            when {
                response.status.isSuccess() -> {
                    val body = response.body<String>()
                    Resource.Success(body)
                }
                // A 401 always maps to the Auth kind with a fixed message; its body is not read.
                response.status == HttpStatusCode.Unauthorized ->
                    Resource.Error(
                        UiMessage.Resource(Res.string.error_auth_expired),
                        ErrorKind.Auth,
                    )
                response.status == HttpStatusCode.PaymentRequired -> {
                    // If the 402 body is missing or doesn't parse, the error falls back to the
                    // generic text but keeps the QuotaExceeded kind.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    val message = errorBody?.error?.let { UiMessage.Dynamic(it) }
                        ?: UiMessage.Resource(Res.string.error_generic)
                    Resource.Error(
                        message = message,
                        kind = ErrorKind.QuotaExceeded,
                    )
                }
                else -> {
                    // Any other non-success status gives an error with no kind, using the server's
                    // text when it parses.
                    val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
                    Resource.Error(
                        errorBody?.error?.let { UiMessage.Dynamic(it) }
                            ?: UiMessage.Resource(Res.string.error_generic),
                    )
                }
            }
        } catch (t: Throwable) {
            // Network failures become the Network kind; anything else is printed and reported as a
            // generic error.
            if (isNetworkError(t)) {
                Resource.Error(
                    UiMessage.Resource(Res.string.error_server_unavailable),
                    ErrorKind.Network,
                )
            } else {
                t.printStackTrace()
                Resource.Error(UiMessage.Resource(Res.string.error_generic))
            }
        }

        // El cuerpo de la respuesta se descarta; solo interesa el resultado.
        return when (res) {
            is Resource.Success -> Resource.Success(Unit)
            is Resource.Error -> Resource.Error(res.message, res.kind)
            is Resource.Loading -> Resource.Loading
        }
    }
}
