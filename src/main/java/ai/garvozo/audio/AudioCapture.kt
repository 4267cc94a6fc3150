package ai.garvozo.audio

import ai.garvozo.audiocapture.AudioSource
import ai.garvozo.audiocapture.RustAudioCapturer
import java.lang.foreign.MemorySegment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel

/**
 * One capturer is shared by all handles. SupervisorJob keeps one failing bridge from cancelling
 * the others.
 */
object AudioCapture {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    internal var capturerImplementation = RustAudioCapturer()
    private val pending = ConcurrentHashMap<CaptureHandle, ByteArray>()

    fun startCapture(source: Int, deviceId: String? = null, outputFile: String? = null, sampleRate: Int = 0, channels: Short = 0): Result<CaptureHandle> {
        return try {
            // Any value other than 0 selects SYSTEM.
            val sourceEnum = if (source == 0) AudioSource.MICROPHONE else AudioSource.SYSTEM

            // Unlimited capacity means the producer never suspends. Chunks pile up in memory until
            // readChunk drains them.
            val channel = Channel<ByteArray>(capacity = Channel.UNLIMITED)

            val flow = capturerImplementation.startCapture(
                sourceEnum,
                deviceId,
                outputFile
            )

            // Soft-cancel: la bandera y el channel permiten distinguir y cerrar el stream
            val stoppedByUser = AtomicBoolean(false)
            val job = bridgeFlowToChannel(flow, channel, stoppedByUser, sourceEnum.name, scope)

            // Handle placeholder: en la JVM no hay puntero nativo
            val dummyHandle = MemorySegment.NULL

            Result.success(CaptureHandle(dummyHandle, job, channel, stoppedByUser))
        } catch (e: Exception) {
            // The exception is printed and also returned in the Result, not rethrown.
            e.printStackTrace()
            Result.failure(e)
        }
    }

    fun stopCapture(handle: CaptureHandle): Result<Unit> {
        return try {
            // Marcamos la parada del usuario antes de cancelar
            handle.stoppedByUser.set(true)
            handle.job.cancel()
            // The native capture is stopped only after the bridge job is cancelled.
            capturerImplementation.stopCapture()
            handle.channel.close() // Aseguramos cierre limpio luego de nuestro soft-cancel
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getStreamInfo(handle: CaptureHandle): Result<StreamInfo> {
        // Always 16000 Hz mono, whatever the handle.
        return Result.success(StreamInfo(sampleRate = 16000, channels = 1))
    }

    fun readChunk(handle: CaptureHandle, buf: ByteArray): Result<Int> {
        return try {
            // Non-blocking. When no chunk is queued yet this returns 0, so a 0 result alone does
            // not mean the stream ended.
            val leftover = pending.remove(handle)
            val result = if (leftover != null) null else handle.channel.tryReceive()
            if (result == null || result.isSuccess) {
                val chunk = leftover ?: result!!.getOrThrow()
                // A chunk longer than buf is cut and the rest is kept for the next call. For example,
                // a 4096-byte chunk into a 1024-byte buffer returns 1024 and keeps 3072 bytes.
                val size = minOf(buf.size, chunk.size)
                System.arraycopy(chunk, 0, buf, 0, size)
                if (size < chunk.size) pending[handle] = chunk.copyOfRange(size, chunk.size)
                Result.success(size)
            } else if (result.isClosed) {
                // Distinguir una parada del usuario de un corte del stream de captura
                val cause = result.exceptionOrNull()

                // The user stop is checked first, so after stopCapture even a stream error reads
                // as a clean 0.
                if (handle.stoppedByUser.get()) {
                    // El usuario cerró el canal adrede. Apago limpio con éxito y 0 bytes.
                    Result.success(0)
                } else if (cause is CaptureStreamClosedException) {
                    // Se cortó el stream de captura. Reportamos el error real para que la UI avise al usuario.
                    Result.failure(cause)
                } else {
                    // Cerró por causa desconocida
                    Result.success(0)
                }
            } else {
                // The channel is open but empty.
                Result.success(0)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun listDevices(): Result<List<AudioDevice>> {
        // Exceptions from the capturer are not caught here, unlike in startCapture.
        val devices = capturerImplementation.listDevices().map { dto ->
            AudioDevice(
                id = dto.id,
                name = dto.name,
                type = dto.type
            )
        }
        return Result.success(devices)
    }

    fun playTestSound(deviceId: String? = null) {
        capturerImplementation.playTestSound(deviceId)
    }

    fun playPcmData(data: ByteArray, sampleRate: Int, channels: Int, deviceId: String? = null) {
        capturerImplementation.playPcmData(data, sampleRate, channels, deviceId)
    }
}
