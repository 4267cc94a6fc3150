/*
 * Sets up the Sentry SDK from environment variables and wraps its user, tag, breadcrumb and
 * capture calls behind one volatile flag. init must run first: it checks the DSN's scheme, picks
 * an environment, points the offline cache at the app data folder and registers a hook that
 * rereads the telemetry setting for each outgoing event. Until init succeeds, every other method
 * returns at once. Each method wraps its SDK call in runCatching, so reporting failures never
 * reach callers.
 */
package ai.garvozo.telemetry

import ai.garvozo.config.AppConfig
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.util.StorageUtils
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.User
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * SentryService — JVM-side crash + breadcrumb reporting. No-op when DSN
 * is empty. Crash reporting is gated by the telemetryEnabled toggle: events
 * are dropped at beforeSend when the user has opted out of telemetry.
 */
@Suppress("TooGenericExceptionCaught", "ReturnCount")
object SentryService {
    private const val DSN_ENV_VAR = "SENTRY_DSN"

    private const val ENVIRONMENT_ENV_VAR = "SENTRY_ENVIRONMENT"

    /**
     * Becomes true only after Sentry.init returns without throwing; the guards in the public
     * methods read it from any thread.
     */
    @Volatile private var enabled = false

    fun init(appSettingsRepository: AppSettingsRepository) {
        // A second call after a successful init is ignored, while a call after a failed or skipped
        // init tries again.
        if (enabled) return
        var reason = "env var not exported to this process"
        val rawDsn = System.getenv(DSN_ENV_VAR)
        val dsn = rawDsn?.trim().orEmpty()

        when {
            // A missing variable and one holding only whitespace both end here; the logged reason
            // tells them apart.
            dsn.isEmpty() -> {
                if (rawDsn == null) {
                    reason = "env var not exported to this process"
                } else if (rawDsn.isBlank()) {
                    reason = "env var present but blank/whitespace"
                } else {
                    reason = "env var trims to empty"
                }
                println("[Sentry] $DSN_ENV_VAR not usable ($reason) — crash reporting disabled")
                return
            }
            !dsn.startsWith("https://") && !dsn.startsWith("http://") -> {
                // Only the first 8 characters are logged, and any character other than a letter,
                // digit, colon or slash is shown as "·", so a value like "sentry-x…" prints as
                // "sentry·x".
                val sanitizedPrefix = dsn.take(8)
                val prefixPreview = sanitizedPrefix.replace(Regex("[^a-zA-Z0-9:/]"), "·")
                println(
                    "[Sentry] $DSN_ENV_VAR has invalid scheme " +
                        "(length=${dsn.length}, starts with '$prefixPreview…'). " +
                        "Expected 'https://...@...sentry.io/...'. Crash reporting disabled.",
                )
                return
            }
        }

        // A missing or whitespace-only value falls back to the ktor development flag.
        val environment =
            System.getenv(ENVIRONMENT_ENV_VAR)?.trim().orEmpty().ifEmpty { defaultEnvironment() }
        val cacheDir = File(StorageUtils.appDataDir, "sentry").apply { mkdirs() }
        try {
            Sentry.init { options ->
                options.dsn = dsn
                options.release = "garvozo@${AppConfig.appVersion}"
                options.environment = environment
                // PII off.
                options.isSendDefaultPii = false
                options.cacheDirPath = cacheDir.absolutePath
                // No performance traces — sample rate 0.
                options.tracesSampleRate = 0.0
                options.isAttachStacktrace = true
                // The SDK installs no handler for uncaught exceptions, so errors are reported only
                // through captureException and captureMessage.
                options.isEnableUncaughtExceptionHandler = false
                options.isEnableAutoSessionTracking = false
                // beforeSend gate — honor the telemetry toggle; send if the setting can't be read.
                options.beforeSend =
                    SentryOptions.BeforeSendCallback { event: SentryEvent, _: Hint ->
                        val telemetryOn = runCatching {
                            // Blocks the sending thread to read the flow's current value on every
                            // event; returning null below drops the event.
                            runBlocking { appSettingsRepository.telemetryEnabled.first() }
                        }.getOrDefault(true)
                        if (telemetryOn) event else null
                    }
            }
            enabled = true
            println("[Sentry] initialized (env=$environment, release=garvozo@${AppConfig.appVersion})")
        } catch (t: Throwable) {
            // Init must never crash the app.
            println("[Sentry] init failed (${t::class.simpleName}: ${t.message}). Crash reporting disabled.")
            enabled = false
        }
    }

    fun setAuthenticatedUser(userId: String) {
        if (!enabled) return
        runCatching {
            val user = User()
            user.id = userId
            Sentry.setUser(user)
        }
    }

    fun clearUser() {
        if (!enabled) return
        // runCatching swallows any SDK error so telemetry calls never throw into callers.
        runCatching {
            Sentry.setUser(null)
            // The plan tag belongs to the signed-in user, so it is removed together with the user.
            Sentry.removeTag("plan")
        }
    }

    fun setUserPlan(plan: String?) {
        if (!enabled) return
        runCatching {
            // A null or blank plan removes the tag instead of setting an empty value.
            if (plan.isNullOrBlank()) {
                Sentry.removeTag("plan")
            } else {
                Sentry.setTag("plan", plan)
            }
        }
    }

    fun breadcrumb(
        category: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO,
    ) {
        if (!enabled) return
        runCatching {
            val crumb =
                Breadcrumb().apply {
                    this.category = category
                    this.message = message
                    this.level = level
                    // Entries with null values are skipped, so a map of {"id" to 3, "x" to null}
                    // attaches only id.
                    data.forEach { (k, v) -> if (v != null) this.setData(k, v) }
                }
            Sentry.addBreadcrumb(crumb)
        }
    }

    fun captureException(throwable: Throwable, tags: Map<String, String> = emptyMap()) {
        if (!enabled) return
        runCatching {
            // The tags live only in this temporary scope and do not carry over to later events.
            Sentry.withScope { scope ->
                tags.forEach { (k, v) -> scope.setTag(k, v) }
                Sentry.captureException(throwable)
            }
        }
    }

    fun captureMessage(message: String, level: SentryLevel = SentryLevel.WARNING) {
        if (!enabled) return
        runCatching {
            Sentry.captureMessage(message, level)
        }
    }

    private fun defaultEnvironment(): String {
        // "true" in any letter case gives development; a missing property or any other value gives
        // production.
        val isDev = System.getProperty("io.ktor.development")?.toBoolean() ?: false
        return if (isDev) "development" else "production"
    }

    /** Test seam: the gate flag's current value. Internal so it doesn't leak into the public API surface. */
    internal fun isEnabledForTest(): Boolean = enabled
}
