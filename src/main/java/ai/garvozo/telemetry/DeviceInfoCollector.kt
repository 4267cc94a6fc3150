/*
 * Builds a hardware and OS profile of the local machine with OSHI for telemetry. collect loads or
 * creates a persistent device id, reads CPU, memory and graphics-card data, and picks one card by
 * score. It then puts truncated strings and the app version into a DeviceInfoDto. The id file is
 * the only state kept between calls.
 */
package ai.garvozo.telemetry

import ai.garvozo.DeviceInfoDto
import ai.garvozo.config.AppConfig
import ai.garvozo.util.StorageUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oshi.SystemInfo

/**
 * Coleta o perfil de hardware da máquina.
 * Roda no [Dispatchers.IO] porque a query CPU/GPU faz I/O de sistema.
 */
object DeviceInfoCollector {

    private const val DEVICE_ID_FILENAME = "device-id.txt"

    suspend fun collect(): DeviceInfoDto = withContext(Dispatchers.IO) {
        val deviceId = loadOrCreateDeviceId()
        val sys = SystemInfo()
        val hw = sys.hardware
        val os = sys.operatingSystem
        val cpu = hw.processor

        val cpuIdent = cpu.processorIdentifier
        val cpuModel = cpuIdent.name.trim().ifEmpty { cpuIdent.identifier }
        val cpuCores = cpu.logicalProcessorCount.coerceAtLeast(1)
        // Whole GiB, truncated: 17179869184 bytes gives 16, 15.8 GiB gives 15, and anything under
        // 1 GiB is raised to 1.
        val ramGb = ((hw.memory.total / (1024L * 1024 * 1024)).toInt()).coerceAtLeast(1)

        // GPU "preferida": nomes de GPU discreta ganham um bônus grande, desempate pela VRAM.
        val gpu = hw.graphicsCards.maxByOrNull { card ->
            val n = card.name.lowercase()
            val isNvidiaOrAmd = n.contains("nvidia") || n.contains("geforce") || n.contains("radeon") || n.contains("rx ") || n.contains("arc a") || n.contains("arc b")
            // The bonus is added to vRam bytes: a matching card with 4 GiB scores about 5.29e9,
            // while a non-matching one with 2 GiB scores about 2.15e9.
            val base = if (isNvidiaOrAmd) 1_000_000_000L else 0L
            base + card.vRam.coerceAtLeast(0)
        }
        // Null when there are no cards; a blank OSHI vendor falls back to name matching.
        val gpuVendor = gpu?.vendor?.trim()?.takeIf { it.isNotEmpty() } ?: inferVendorFromName(gpu?.name)
        val gpuModel = gpu?.name?.trim()?.takeIf { it.isNotEmpty() }
        // Bytes to MiB, e.g. 8589934592 becomes 8192; zero VRAM yields null.
        val gpuVramMb = gpu?.vRam?.takeIf { it > 0 }?.let { (it / (1024L * 1024)).toInt() }

        DeviceInfoDto(
            deviceId = deviceId,
            osLabel = "${os.family} ${os.versionInfo.version ?: ""}".trim(),
            arch = System.getProperty("os.arch") ?: "unknown",
            cpuModel = cpuModel.take(128),
            cpuCores = cpuCores,
            ramGb = ramGb,
            gpuVendor = gpuVendor?.take(64),
            gpuModel = gpuModel?.take(128),
            gpuVramMb = gpuVramMb,
            rootVersion = AppConfig.appVersion,
        )
    }

    /**
     * UUID estável persistido em [DEVICE_ID_FILENAME] no diretório de dados do app.
     * Se o arquivo não existir ou for inválido, gera um novo e tenta gravá-lo.
     */
    private fun loadOrCreateDeviceId(): String {
        val file = File(StorageUtils.appDataDir, DEVICE_ID_FILENAME)
        val existing = runCatching { if (file.exists()) file.readText().trim() else "" }.getOrDefault("")
        // A canonical UUID string has 36 characters, within this range.
        if (existing.length in 32..64 && runCatching { UUID.fromString(existing) }.isSuccess) return existing
        val fresh = UUID.randomUUID().toString()
        // Write failures are swallowed, so the next run generates a different id.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(fresh)
        }
        return fresh
    }

    private fun inferVendorFromName(name: String?): String? {
        if (name.isNullOrBlank()) return null
        val n = name.lowercase()
        // The first matching branch wins, so a name containing both "nvidia" and "intel" maps to
        // NVIDIA.
        return when {
            "nvidia" in n || "geforce" in n || "quadro" in n -> "NVIDIA"
            "amd" in n || "radeon" in n -> "AMD"
            "intel" in n -> "Intel"
            "apple" in n || " m1" in n || " m2" in n || " m3" in n || " m4" in n -> "Apple"
            else -> null
        }
    }
}
