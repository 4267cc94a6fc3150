/*
 * Holds one benchmark outcome: CPU and GPU real-time factors, the preferred mode and the
 * recommended model.
 */
package ai.garvozo.feature.onboarding.service

import ai.garvozo.feature.record.service.WhisperLocalService

data class BenchmarkResult(
    val rtfCpu: Double,
    val rtfGpu: Double,
    val preferredModeIsCpu: Boolean,
    val recommendedModel: WhisperLocalService.WhisperModel
)
