/*
 * Drives UpdateCheckService by writing the minimum, recommended and latest versions into
 * StandIn.store, running one checkNow, and then reading status and pendingRelease. All versions
 * are derived from the installed AppConfig.appVersion, so each case holds whatever that version
 * is. The dismissal case also starts the service in a scope it cancels at the end, and waits for
 * status to react to a version dismissed in settings. A client that cannot decode JSON shows that
 * a failed request ends as CheckFailed.
 */
package ai.garvozo.update

import ai.garvozo.StandIn
import ai.garvozo.config.AppConfig
import ai.garvozo.data.AppSettingsRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class UpdateCheckServiceTest {
    /**
     * Numeric parts of the installed version. The !! makes building the test class fail if
     * AppConfig.appVersion does not parse.
     */
    private val current = SemVer.parse(AppConfig.appVersion)!!.parts

    /** The installed version with part [index] raised by one. */
    private fun above(index: Int) = current.mapIndexed { i, p -> if (i == index) p + 1 else p }.joinToString(".")

    private val settings = AppSettingsRepository(createTempDirectory().toFile())
    private val service = UpdateCheckService(StandIn.signedInClient().first, settings)

    /**
     * Status is read right after checkNow returns, so these cases rely on checkNow finishing the
     * check before it returns.
     */
    private suspend fun checkAgainst(min: String, recommended: String?, latest: String?): UpdateStatus {
        StandIn.store.minSupportedVersion = min
        StandIn.store.recommendedSinceVersion = recommended
        StandIn.store.latestVersion = latest
        service.checkNow()
        return service.status.value
    }

    @Test
    fun `below the minimum the update is forced, with the latest release to download`() = runBlocking<Unit> {
        // A minimum of above(2) is newer than the installed version, so the update is forced, and
        // latest carries above(1).
        val status = assertIs<UpdateStatus.ForceUpdate>(checkAgainst(above(2), null, above(1)))
        assertEquals(above(1), status.latest?.version)
    }

    @Test
    fun `below the strongly recommended version the update is strongly recommended`() = runBlocking<Unit> {
        // The installed version meets the minimum, but the recommended version above(1) is newer.
        assertIs<UpdateStatus.StronglyRecommended>(checkAgainst(AppConfig.appVersion, above(1), above(1)))
    }

    @Test
    fun `a newer release is a soft notice until its version is dismissed, and stays in the rail`() = runBlocking<Unit> {
        // A minimum of 0.0.0 and a recommended version equal to the installed one gate nothing, so
        // a newer latest version gives only SoftNotify.
        assertIs<UpdateStatus.SoftNotify>(checkAgainst("0.0.0", AppConfig.appVersion, above(2)))
        val job = Job()
        // A separate Job lets the test cancel the service's work without cancelling runBlocking
        // itself.
        service.start(CoroutineScope(coroutineContext + job))
        settings.setDismissedUpdateVersion(above(2))
        withTimeout(5_000) { service.status.first { it == UpdateStatus.UpToDate } }
        // After dismissal, status is UpToDate, yet pendingRelease still holds the dismissed
        // release.
        assertEquals(above(2), service.pendingRelease.value?.version)
        job.cancel()
    }

    @Test
    fun `an unreadable minimum gates nothing, a pre-release of this version is older, a failed check is CheckFailed`() =
        runBlocking<Unit> {
            // A minimum that does not parse is ignored, and X-rc.1 counts as older than the
            // installed X, so the result is UpToDate with no pending release.
            assertEquals(UpdateStatus.UpToDate, checkAgainst("not-a-version", null, "${AppConfig.appVersion}-rc.1"))
            assertNull(service.pendingRelease.value)
            // A client that can't read the JSON answer fails the check.
            val failing = UpdateCheckService(HttpClient(CIO), settings)
            failing.checkNow()
            assertIs<UpdateStatus.CheckFailed>(failing.status.value)
        }
}
