package ai.garvozo.update

import ai.garvozo.config.AppConfig
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.net.ApiEndpoints
import ai.garvozo.updates.LatestReleaseDto
import ai.garvozo.updates.UpdateCheckResponseDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Asks the backend (`GET /updates/check?version=&os=`) which versions it supports and publishes
 * the resolved [status] (the shell's update gate, dialog and snackbar) and the [pendingRelease]
 * (the rail's update badge).
 */
class UpdateCheckService(
    private val httpClient: HttpClient,
    private val settings: AppSettingsRepository,
) {
    private val current = AppConfig.appVersion

    @Volatile private var lastResponse: UpdateCheckResponseDto? = null

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Unknown)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    private val _pendingRelease = MutableStateFlow<LatestReleaseDto?>(null)
    val pendingRelease: StateFlow<LatestReleaseDto?> = _pendingRelease.asStateFlow()

    /** Checks once at start, and re-resolves the last answer whenever a version is dismissed. */
    fun start(scope: CoroutineScope) {
        scope.launch { checkNow() }
        scope.launch {
            settings.dismissedUpdateVersion.collect { dismissed ->
                lastResponse?.let { _status.value = resolveStatus(current, it, dismissed) }
            }
        }
    }

    /** Asks the backend now; a failed request gives [UpdateStatus.CheckFailed], which gates nothing. */
    suspend fun checkNow() {
        val response = try {
            httpClient.get("${ApiEndpoints.http}/updates/check") {
                parameter("version", current)
                parameter("os", System.getProperty("os.name"))
            }.body<UpdateCheckResponseDto>()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            println("[Update] check failed: ${t.message}")
            _status.value = UpdateStatus.CheckFailed("update check failed: ${t.message}")
            return
        }
        lastResponse = response
        _pendingRelease.value = resolvePendingRelease(current, response)
        _status.value = resolveStatus(current, response, settings.dismissedUpdateVersion.first())
    }
}

/**
 * Pure resolution of an [UpdateStatus] from the generated
 * `ai.garvozo.updates.UpdateCheckResponseDto` — no I/O.
 *
 * Resolution order:
 *
 * 1. [UpdateStatus.CheckFailed] — `current` itself does not parse as semver. (A
 *    malformed `latest.version` falls through to [UpdateStatus.UpToDate].)
 * 2. [UpdateStatus.ForceUpdate] — `current` below `policy.minSupportedVersion`.
 * 3. [UpdateStatus.UpToDate] — `current >= latest`, or no `latest` advertised at all.
 * 4. [UpdateStatus.StronglyRecommended] — `current` below
 *    `policy.stronglyRecommendedSinceVersion`.
 * 5. [UpdateStatus.SoftNotify] — a newer release exists AND the user has not already dismissed
 *    THIS version ([dismissedVersion] is the last-dismissed version tag); otherwise
 *    [UpdateStatus.UpToDate].
 */
internal fun resolveStatus(
    current: String,
    response: UpdateCheckResponseDto,
    dismissedVersion: String?,
): UpdateStatus {
    // Checked first, so an unparseable current version yields CheckFailed even if a minimum is
    // advertised.
    val currentVer = SemVer.parse(current)
        ?: return UpdateStatus.CheckFailed("invalid current version: $current")

    // Step 2 — hard gate: below the minimum supported version.
    val minSupported = SemVer.parse(response.policy.minSupportedVersion)
    // An unparseable minSupportedVersion skips the gate rather than forcing an update.
    if (minSupported != null && currentVer < minSupported) {
        return UpdateStatus.ForceUpdate(
            latest = response.latest,
            reasonPt = response.policy.forceUpdateReasonPt,
            reasonEn = response.policy.forceUpdateReasonEn,
        )
    }

    // `latest` is optional in the response — without it there is nothing to compare against.
    val latest = response.latest ?: return UpdateStatus.UpToDate
    // A malformed latest version is reported as UpToDate, not CheckFailed.
    val latestVer = SemVer.parse(latest.version) ?: return UpdateStatus.UpToDate

    // Step 3 — installed >= latest.
    if (currentVer >= latestVer) return UpdateStatus.UpToDate

    // Step 4 — below the strongly-recommended floor; not checked against `dismissedVersion`.
    val recommendedSince = response.policy.stronglyRecommendedSinceVersion
        ?.let { SemVer.parse(it) }
    // Reached only when latest is newer, and returned whatever was dismissed.
    if (recommendedSince != null && currentVer < recommendedSince) {
        return UpdateStatus.StronglyRecommended(latest)
    }

    // Step 5 — soft nudge, unless the user already dismissed this exact version.
    if (dismissedVersion == latest.version) return UpdateStatus.UpToDate
    // Dismissal matches raw strings, so dismissing "1.2" does not silence "1.2.0".
    return UpdateStatus.SoftNotify(latest)
}

/**
 * Returns the advertised `latest` release when it is newer than [current], or `null`
 * otherwise (already up to date, no `latest`, malformed version). Does not consult the
 * minimum-supported gate. Pure — no I/O.
 */
internal fun resolvePendingRelease(
    current: String,
    response: UpdateCheckResponseDto,
): LatestReleaseDto? {
    val currentVer = SemVer.parse(current) ?: return null
    val latest = response.latest ?: return null
    val latestVer = SemVer.parse(latest.version) ?: return null
    // Equal versions, including 1.0 against 1.0.0, give null.
    return if (currentVer < latestVer) latest else null
}
