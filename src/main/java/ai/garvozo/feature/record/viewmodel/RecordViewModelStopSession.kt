/*
 * Stops a streamer, giving up with a timeout after three seconds.
 */
package ai.garvozo.feature.record.viewmodel

import ai.garvozo.net.WsClient
import kotlinx.coroutines.withTimeout

internal suspend fun WsClient.Streamer.stopStreamer(durationSeconds: Long?) {
    withTimeout(3_000) { stop(durationSeconds) }
}
