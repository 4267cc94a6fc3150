package ai.garvozo

import kotlinx.serialization.Serializable

/** Hardware profile sent to `POST /telemetry/device`. */
@Serializable
data class DeviceInfoDto(
    val deviceId: String,
    val osLabel: String,
    val arch: String,
    val cpuModel: String,
    val cpuCores: Int,
    val ramGb: Int,
    val gpuVendor: String?,
    val gpuModel: String?,
    val gpuVramMb: Int?,
    val rootVersion: String,
)
