package ai.garvozo.service

import kotlinx.serialization.Serializable

/**
 * A Vulkan device with its VRAM sizes in bytes and device type.
 */
@Serializable
data class VulkanDevice(
    val id: Int,
    val name: String,
    val vram_total_bytes: Long = 0,
    val vram_free_bytes: Long = 0,
    val device_type: String = "unknown",
    val is_discrete: Boolean = false,
)
