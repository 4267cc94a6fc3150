package ai.garvozo.update

import ai.garvozo.updates.LatestReleaseDto

/**
 * Resolved update status for the current installed build. Sealed so callers handle every
 * state with an exhaustive `when`.
 */
sealed class UpdateStatus {

    /** Status not resolved. */
    object Unknown : UpdateStatus()

    /** Nothing to show: `current >= latest`, no usable `latest`, or this version was dismissed. */
    object UpToDate : UpdateStatus()

    /** A newer release exists and has not been dismissed. */
    data class SoftNotify(val latest: LatestReleaseDto) : UpdateStatus()

    /** A newer release exists and the installed version is below
     *  `stronglyRecommendedSinceVersion`. */
    data class StronglyRecommended(val latest: LatestReleaseDto) : UpdateStatus()

    /** The installed version is below `minSupportedVersion`.
     *  [latest] may be `null` when the response advertises no release. */
    data class ForceUpdate(
        val latest: LatestReleaseDto?,
        val reasonPt: String?,
        val reasonEn: String?,
    ) : UpdateStatus()

    /** The `current` version string itself did not parse as semver, or the check request
     *  failed; carries a human-readable [reason]. */
    data class CheckFailed(val reason: String) : UpdateStatus()
}
