package ai.garvozo.audio

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Copies the capture [flow] into [channel]. When the flow ends or fails without the user having
 * stopped it, the channel is closed with [CaptureStreamClosedException] carrying the cause.
 */
fun bridgeFlowToChannel(
    flow: Flow<ByteArray>,
    channel: Channel<ByteArray>,
    stoppedByUser: AtomicBoolean,
    sourceName: String,
    scope: CoroutineScope,
): Job = scope.launch {
    try {
        flow.collect { channel.send(it) }
        channel.close()
    } catch (e: CancellationException) {
        channel.close()
        throw e
    } catch (e: Throwable) {
        if (stoppedByUser.get()) channel.close()
        else channel.close(CaptureStreamClosedException("Capture stream $sourceName closed: ${e.message}", e))
    }
}
