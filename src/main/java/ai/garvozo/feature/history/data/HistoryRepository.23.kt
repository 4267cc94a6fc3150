package ai.garvozo.feature.history.data

import io.ktor.client.plugins.HttpTimeoutConfig
import kotlinx.serialization.Serializable

class HistoryRepository {

    private companion object {
        /**
         * The whole upload may take up to 600,000 ms (10 minutes), but a gap over 60,000 ms
         * between data packets still fails it.
         */
        private const val UPLOAD_SYSTEM_AUDIO_REQUEST_TIMEOUT_MS = 600_000L
        private const val UPLOAD_SYSTEM_AUDIO_SOCKET_TIMEOUT_MS = 60_000L

        private fun HttpTimeoutConfig.uploadSystemAudioTimeouts() {
            requestTimeoutMillis = UPLOAD_SYSTEM_AUDIO_REQUEST_TIMEOUT_MS
            socketTimeoutMillis = UPLOAD_SYSTEM_AUDIO_SOCKET_TIMEOUT_MS
        }

        private fun HttpTimeoutConfig.saveLocalTranscriptTimeouts() {
            // Local transcript update: no request or socket time limit.
            requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
            socketTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
        }
    }

    @Serializable
    private data class UpdateStatusRequest(val status: String)
}
