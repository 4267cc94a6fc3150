/*
 * Tests TelemetryService and the PostHogService analytics calls against StandIn.store. The first
 * test runs the same sign-in sequence (identify, device registration, capture, flush) twice: once
 * with telemetry off, checking that the event sink and the device table hold nothing for the user,
 * and once with it on, polling until the events and the device appear. The init call gives
 * PostHogService a key and host for this test only, and the finally block resets it so later tests
 * see the blank key again. The second test sends one session's local stats and reads one field
 * back from the store.
 */
package ai.garvozo.telemetry

import ai.garvozo.PlanCollector
import ai.garvozo.SessionLocalTelemetryDto
import ai.garvozo.StandIn
import ai.garvozo.auth.UserAccountDto
import ai.garvozo.config.AppConfig
import ai.garvozo.data.AppSettingsRepository
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.time.Instant
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import standin.Meeting

class TelemetryGateTest {
    @Test
    fun `with telemetry off nothing reaches the stand-in, on the sign-in identify, plan tag and device registration do`() =
        runBlocking<Unit> {
            val (client, user) = StandIn.signedInClient()
            val settings = AppSettingsRepository(createTempDirectory().toFile())
            val telemetry = TelemetryService(client, settings)
            val events = StandIn.store.analyticsEvents
            // Surefire leaves the PostHog key blank for every test: this one gives init a key and
            // points it at the stand-in's sink.
            PostHogService.init(settings, apiKey = "phc_stand_in", apiHost = AppConfig.apiUrl)
            try {
                // A suspend lambda lets the same sequence run once for each telemetry setting.
                val signIn = suspend {
                    analyticsIdentify(user.id, mapOf("email_domain" to "example.com"))
                    telemetry.registerDevice()
                    analyticsCapture("app_started", mapOf("test_user" to user.id))
                    analyticsFlush()
                }
                settings.setTelemetryEnabled(false)
                signIn()
                // With telemetry off there is no event to wait for, so a fixed 1.5 s pause gives
                // any stray event time to arrive before absence is asserted.
                delay(1_500)
                // Searching each event's whole JSON text for the user id catches the id under any
                // property, not only distinct_id.
                assertTrue(events.none { user.id in it.toString() })
                assertTrue(StandIn.store.devices.values.none { it.userId == user.id })

                settings.setTelemetryEnabled(true)
                // The plan tag, from the account the stand-in serves (FREE).
                PlanCollector.emit(client.get("${AppConfig.apiUrl}/account/me").body<UserAccountDto>())
                signIn()
                // Polls every 100 ms for up to 15 s. It first waits for an $identify event whose
                // distinct_id is the user, then for any event that carries both the user id and
                // "plan":"FREE".
                withTimeout(15_000) {
                    while (events.none { it["event"]?.jsonPrimitive?.content == "\$identify" &&
                            it["distinct_id"]?.jsonPrimitive?.content == user.id }) delay(100)
                    while (events.none { user.id in it.toString() && "\"plan\":\"FREE\"" in it.toString() }) delay(100)
                }
                // Device registration is gated the same way: the device row appears only in the
                // run with telemetry on.
                assertTrue(StandIn.store.devices.values.any { it.userId == user.id })
            } finally {
                PostHogService.resetForTest()
            }
        }

    @Test
    fun `local session stats reach the stand-in under their session`() = runBlocking<Unit> {
        val (client, user) = StandIn.signedInClient()
        val id = UUID.randomUUID().toString()
        // The meeting row is put straight into the store, owned by this user, so the report has a
        // session to attach to.
        StandIn.store.meetings[id] = Meeting(id, user.id, null, "Weekly", Instant.now().toString(), "COMPLETED")
        TelemetryService(client, AppSettingsRepository(createTempDirectory().toFile()))
            .reportSessionLocalTelemetry(id, SessionLocalTelemetryDto("vulkan", true, 120, 3400, 560, 800, 61.5))
        // 3400 is the fourth constructor argument, and the test expects it under asrElapsedMs in
        // the body stored for this session.
        assertEquals("3400", StandIn.store.sessionTelemetry[id]?.body?.get("asrElapsedMs")?.toString())
    }
}
