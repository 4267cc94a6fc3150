package ai.garvozo.audio

import java.lang.foreign.MemorySegment
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** One running capture: the bridge job feeding [channel], and whether the user stopped it. */
class CaptureHandle(
    val segment: MemorySegment,
    val job: Job,
    val channel: Channel<ByteArray>,
    val stoppedByUser: AtomicBoolean,
)
