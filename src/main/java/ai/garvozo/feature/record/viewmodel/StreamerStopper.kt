/*
 * Stops the given streamer and swallows every exception, cancellation included, so stop() never
 * throws.
 */
package ai.garvozo.feature.record.viewmodel

import ai.garvozo.net.WsClient
import kotlin.coroutines.cancellation.CancellationException

class StreamerStopper(
    private val st: WsClient.Streamer
) {
    // Best-effort stop: any failure is ignored.
    suspend fun stop() {
        try {
            st.stop(null)
        } catch (_: CancellationException) {
        } catch (_: Throwable) {
        }
    }
}
