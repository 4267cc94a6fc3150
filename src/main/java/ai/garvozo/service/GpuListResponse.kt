package ai.garvozo.service

import kotlinx.serialization.Serializable

/**
 * List of GPU devices reported for a backend.
 */
@Serializable
private data class GpuListResponse(
    val backend: String,
    val devices: List<VulkanDevice> = emptyList(),
)
