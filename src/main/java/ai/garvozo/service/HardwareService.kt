package ai.garvozo.service

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oshi.SystemInfo

/**
 * What this machine offers the native engine: CUDA, Vulkan or Core ML, read from the installed
 * drivers; the GPU to use is picked among the graphics cards that OSHI reports.
 */
object HardwareService {
    data class HardwareInfo(val provider: String, val acceleratorName: String?)

    private val os = System.getProperty("os.name").lowercase()
    private val isLinux = os.contains("linux")
    private val isWindows = os.contains("win")
    private val system32 = File(System.getenv("SystemRoot") ?: "C:\\Windows", "System32")

    private val cuda by lazy {
        when {
            isLinux -> File("/proc/driver/nvidia/version").exists()
            isWindows -> File(system32, "nvcuda.dll").exists()
            else -> false
        }
    }

    // A Vulkan driver for real hardware: lavapipe (lvp) renders on the CPU and doesn't count.
    private val vulkan by lazy {
        when {
            isLinux -> File("/dev/dri").isDirectory && listOf("/usr/share/vulkan/icd.d", "/etc/vulkan/icd.d")
                .flatMap { File(it).listFiles()?.toList().orEmpty() }
                .any { it.name.endsWith(".json") && !it.name.contains("lvp") }
            isWindows -> File(system32, "vulkan-1.dll").exists()
            else -> false
        }
    }

    private val vulkanLoader by lazy {
        val libDirs = listOf("/usr/lib", "/usr/lib64", "/lib", "/lib64", "/usr/local/lib").map(::File) +
            File("/usr/lib").listFiles { f -> f.name.endsWith("-linux-gnu") }.orEmpty()
        libDirs.any { File(it, "libvulkan.so.1").exists() }
    }

    private val cards by lazy { runCatching { SystemInfo().hardware.graphicsCards }.getOrDefault(emptyList()) }

    fun isCudaAvailable(): Boolean = cuda

    fun isVulkanAvailable(): Boolean = vulkan

    fun isVulkanLoaderAvailable(): Boolean = vulkanLoader

    fun isCoreMlAvailable(): Boolean = os.contains("mac") && System.getProperty("os.arch") == "aarch64"

    /** Index of the card with the most video memory, a discrete NVIDIA/AMD card first; 0 if none. */
    fun pickBestVulkanDeviceIndex(binaryFile: File): Int = bestCardIndex()

    private fun bestCardIndex(): Int =
        cards.withIndex().maxByOrNull { (_, card) ->
            val n = card.name.lowercase()
            val discrete = n.contains("nvidia") || n.contains("geforce") || n.contains("radeon")
            (if (discrete) Long.MAX_VALUE / 2 else 0L) + card.vRam.coerceAtLeast(0)
        }?.index ?: 0

    fun getBestDiarizationProvider(): String = when {
        isCudaAvailable() -> "cuda"
        isCoreMlAvailable() -> "coreml"
        else -> "cpu"
    }

    suspend fun getBestHardwareInfo(): HardwareInfo = withContext(Dispatchers.IO) {
        val provider = when {
            isCudaAvailable() -> "cuda"
            isCoreMlAvailable() -> "coreml"
            isVulkanAvailable() -> "vulkan"
            else -> "cpu"
        }
        val name = if (provider == "cpu") null else cards.getOrNull(bestCardIndex())?.name
        HardwareInfo(provider, name)
    }
}
