package ai.garvozo.updates

import kotlinx.serialization.Serializable

/** Answer of the backend's update check: the version policy and the newest release, if any. */
@Serializable
data class UpdateCheckResponseDto(
    val policy: UpdatePolicyDto,
    val latest: LatestReleaseDto? = null,
)

/** Versions below [minSupportedVersion] must update; below [stronglyRecommendedSinceVersion] should. */
@Serializable
data class UpdatePolicyDto(
    val minSupportedVersion: String,
    val stronglyRecommendedSinceVersion: String? = null,
    val forceUpdateReasonPt: String? = null,
    val forceUpdateReasonEn: String? = null,
)
