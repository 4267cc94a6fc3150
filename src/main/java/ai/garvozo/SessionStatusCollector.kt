/*
 * Reacts to each session status by setting or clearing the user identity in Sentry and analytics.
 * An Authenticated status whose user id is new records that id, sets the Sentry user, sends an
 * analytics identify with coarse profile traits and launches device registration. Any other status
 * clears the recorded id, the Sentry user and analytics. The shared Ref holds the last identified
 * id across emissions, so repeated Authenticated statuses for one user do nothing.
 */
package ai.garvozo

import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.TelemetryService
import ai.garvozo.telemetry.analyticsIdentify
import ai.garvozo.telemetry.analyticsReset
import io.github.jan.supabase.auth.status.SessionStatus
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class SessionStatusCollector(
    private val lastIdentifiedUserId: Ref.ObjectRef<String?>,
    private val scope: CoroutineScope,
    private val telemetryService: TelemetryService,
) : FlowCollector<SessionStatus> {

    override suspend fun emit(status: SessionStatus) {
        if (status is SessionStatus.Authenticated) {
            val newUserId = status.session.user?.id
            // A null id or the same id as before skips everything; last "u1" and new "u1" gives
            // false.
            if (shouldRunLoginSideEffects(lastIdentifiedUserId.element, newUserId)) {
                // The id is stored first, so a failure inside runCatching still marks the user as
                // identified.
                lastIdentifiedUserId.element = newUserId
                // Exceptions from Sentry or analytics are swallowed so device registration still
                // runs.
                runCatching {
                    val user = status.session.user
                    user?.id?.let { id ->
                        SentryService.setAuthenticatedUser(id)

                        val emailDomain = user.email
                            ?.substringAfter('@', missingDelimiterValue = "")
                            ?.takeIf { it.isNotBlank() }

                        val provider = user.appMetadata?.get("provider")?.toString()?.trim('"')
                        val createdAtIso = user.createdAt?.toString()

                        val locale = Locale.getDefault().toLanguageTag()
                        val os = System.getProperty("os.name") ?: "unknown"

                        analyticsIdentify(
                            id,
                            mapOf(
                                "email_domain" to emailDomain,
                                "signup_method" to provider,
                                "created_at_iso" to createdAtIso,
                                "locale" to locale,
                                "os_name" to os
                            )
                        )
                    }
                }
                // Launched in the scope so emit returns without waiting for registration.
                scope.launch { telemetryService.registerDevice() }
            }
        } else {
            // Resetting to null makes a later Authenticated status for the same user run the side
            // effects again.
            lastIdentifiedUserId.element = null
            SentryService.clearUser()
            analyticsReset()
        }
    }
}
