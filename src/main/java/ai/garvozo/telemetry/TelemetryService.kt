package ai.garvozo.telemetry

import ai.garvozo.DeviceInfoDto
import ai.garvozo.SessionLocalTelemetryDto
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.net.ApiEndpoints
import io.ktor.client.HttpClient
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Sends hardware + session stats to the backend.
 *
 * When telemetry is disabled in the settings, every method here is a no-op
 * (we never even call the network).
 */
class TelemetryService(
    private val httpClient: HttpClient,
    private val settings: AppSettingsRepository,
) {
    private val baseUrl = ApiEndpoints.http

    /** Registra (ou atualiza) este device. Falhas só são logadas. */
    suspend fun registerDevice() {
        // The setting is read once per call, so a toggle takes effect on the next call and not on
        // a request already in flight.
        if (!settings.telemetryEnabled.first()) {
            println("[Telemetry] disabled by user setting — skipping device register")
            return
        }
        // Every failure is caught and only logged, so callers never see an error from
        // registration.
        try {
            val info: DeviceInfoDto = DeviceInfoCollector.collect()
            httpClient.post("$baseUrl/telemetry/device") {
                contentType(ContentType.Application.Json)
                setBody(info)
            }
            println("[Telemetry] registered device ${info.deviceId} gpu=${info.gpuModel ?: "n/a"}")
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            println("[Telemetry] registerDevice failed: ${t.message}")
        }
    }

    /** Retorna o deviceId deste device, ou `null` quando telemetria está off ou a coleta falha. */
    suspend fun currentDeviceIdIfEnabled(): String? {
        // Disabled telemetry and a failed collection both give null, so callers cannot tell them
        // apart.
        if (!settings.telemetryEnabled.first()) return null
        return try {
            // Each call runs a full collection just to read the id.
            DeviceInfoCollector.collect().deviceId
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Envia stats locais de uma sessão pro backend.
     */
    suspend fun reportSessionLocalTelemetry(sessionId: String, payload: SessionLocalTelemetryDto) {
        if (!settings.telemetryEnabled.first()) {
            println("[Telemetry] disabled — skipping session telemetry for $sessionId")
            return
        }
        // Failures are logged here as well, so a session never fails because its stats could not
        // be sent.
        try {
            httpClient.patch("$baseUrl/telemetry/sessions/$sessionId/local") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
            println(
                "[Telemetry] session $sessionId backend=${payload.backendUsed} gpu=${payload.gpuUsed} " +
                    "vad=${payload.vadElapsedMs}ms whisper=${payload.asrElapsedMs}ms diarize=${payload.diarizationElapsedMs}ms",
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            println("[Telemetry] reportSessionLocalTelemetry failed: ${t.message}")
        }
    }
}
