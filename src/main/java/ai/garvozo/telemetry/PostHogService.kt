package ai.garvozo.telemetry

import ai.garvozo.config.AppConfig
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.util.StorageUtils
import com.posthog.PersonProfiles
import com.posthog.PostHog
import com.posthog.PostHogConfig
import com.posthog.PostHogInterface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * PostHog service.
 *
 * Honours the user's `telemetry_enabled` setting via [settings].
 * Super properties are registered via [register] and merged into
 * every captured event.
 *
 * This singleton is a thin wrapper over [PostHog.with] +
 * [PostHogInterface]. Every call is wrapped in `try/catch` so the app
 * never crashes due to analytics failure.
 */
object PostHogService {

    @Volatile private var client: PostHogInterface? = null
    @Volatile private var enabled: Boolean = false
    private lateinit var settings: AppSettingsRepository

    /**
     * Super properties attached to every event. Stored as a concurrent
     * map so `register` / `capture` are safe from any thread.
     */
    private val superProps = ConcurrentHashMap<String, Any>()

    /**
     * Build-time keys that survive a `reset()`. Runtime/identity keys
     * (anything not in this allowlist) are wiped on reset.
     */
    private val BUILD_SCOPED_KEYS: Set<String> = setOf(
        "environment",
        "app_version",
        "os_name",
        "os_arch",
        "locale",
    )

    /** Init singleton. Idempotent. Reads credentials from [AppConfig] unless given (tests).
     *  Build-derived defaults are registered here. */
    fun init(
        appSettingsRepository: AppSettingsRepository,
        apiKey: String = AppConfig.posthogKey,
        apiHost: String = AppConfig.posthogHost,
    ) {
        // A keyless or failed init leaves enabled false, so a later call to init tries again.
        if (enabled) return
        // Stored before the key check, so settings is always set whenever enabled can be true.
        // capture and identify return early before reading it otherwise.
        settings = appSettingsRepository
        try {
            val phStorage = File(StorageUtils.appDataDir, "posthog").apply { mkdirs() }
            val key = apiKey
            if (key.isBlank()) {
                println("[PostHog] no API key configured — analytics disabled.")
                return
            }
            val config = PostHogConfig(
                apiKey = key,
                host = apiHost,
            ).apply {
                // The queue is sent once 5 events are waiting or every 5 seconds, whichever comes
                // first.
                flushAt = 5
                flushIntervalSeconds = 5
                personProfiles = PersonProfiles.ALWAYS
                optOut = false
                storagePrefix = phStorage.absolutePath
            }
            val instance = PostHog.with(config)
            try {
                (instance as? PostHog)?.optIn()
            } catch (_: Throwable) {
                // optIn is best-effort
            }
            // The client is written before enabled. Both are volatile, so a thread that sees
            // enabled as true also sees this client.
            client = instance
            enabled = true

            // Build-derived defaults.
            superProps["environment"] = if (AppConfig.isDev()) "development" else "production"

            println("[PostHog] initialized (host=$apiHost, environment=${superProps["environment"]})")
        } catch (t: Throwable) {
            println("[PostHog] init failed (${t::class.simpleName}: ${t.message}). Analytics disabled.")
            enabled = false
        }
    }

    /** Capture an event. The caller is responsible for sanitising
     *  properties (no PII). Super properties are merged in. */
    fun capture(event: String, properties: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        // This blocks the calling thread until the setting flow emits its first value.
        if (!isAllowedSync()) return
        val merged = buildPayload(properties)
        try {
            client?.capture(event, properties = merged)
        } catch (_: Throwable) {
            // never crash on analytics
        }
    }

    /**
     * Internal escape hatch that captures an event without checking the
     * `telemetry_enabled` setting.
     *
     * It bypasses the opt-out contract — use it only where that is
     * explicitly intended.
     */
    internal fun captureBypassingOptOut(event: String, properties: Map<String, Any?>) {
        // It still needs a successful init. Only the telemetry_enabled check is skipped.
        if (!enabled) return
        val merged = buildPayload(properties)
        try {
            client?.capture(event, properties = merged)
        } catch (_: Throwable) {
            // never crash on analytics
        }
    }

    /** Identify the user. Null-valued properties are dropped. Honors telemetry_enabled. */
    fun identify(distinctId: String, userProperties: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        if (!isAllowedSync()) return
        // After the null filter, the cast to Any cannot fail.
        val cleaned: Map<String, Any> = userProperties.filterValues { it != null }.mapValues { it.value as Any }
        try {
            client?.identify(distinctId, cleaned)
        } catch (_: Throwable) {
            // never crash on analytics
        }
    }

    /** Register super properties. Later calls overwrite; a null value removes the key. */
    fun register(props: Map<String, Any?>) {
        for ((k, v) in props) {
            if (v == null) superProps.remove(k) else superProps[k] = v
        }
    }

    /** Reset the anonymous distinctId and wipe non-build super properties. */
    fun reset() {
        // Runtime/identity keys are wiped; build keys are preserved.
        val preserved = superProps.filterKeys { it in BUILD_SCOPED_KEYS }
        superProps.clear()
        superProps.putAll(preserved)
        // The super properties are wiped even while analytics are disabled.
        if (!enabled) return
        try {
            client?.reset()
        } catch (_: Throwable) {
            // never crash on analytics
        }
    }

    /** Flush queue. */
    fun flush() {
        if (!enabled) return
        try {
            (client as? PostHog)?.flush()
        } catch (_: Throwable) {
            // never crash on analytics
        }
    }

    /** Flush + close the client. */
    fun close() {
        // Flush first so events still queued are sent before the client shuts down.
        if (!enabled) return
        try {
            (client as? PostHog)?.flush()
            (client as? PostHog)?.close()
        } catch (_: Throwable) {
            // never crash on analytics
        }
    }

    /** Merges super properties with the non-null event properties; event properties win. */
    private fun buildPayload(properties: Map<String, Any?>): Map<String, Any> {
        // Sized for the worst case, where no keys overlap.
        val merged = HashMap<String, Any>(superProps.size + properties.size)
        merged.putAll(superProps)
        // A null event value does not remove a super property. For example, super
        // {environment=production} with event {environment=null, x=1} gives
        // {environment=production, x=1}.
        for ((k, v) in properties) {
            if (v != null) merged[k] = v
        }
        return merged
    }

    /** Synchronous read of the `telemetry_enabled` setting. */
    private fun isAllowedSync(): Boolean {
        return try {
            runBlocking { settings.telemetryEnabled.first() }
        } catch (_: Throwable) {
            // Defensive: if the settings read fails, default to allowed.
            true
        }
    }

    /** Test access for JUnit (lets specs assert init state without
     *  exposing the private client reference). */
    @Suppress("unused")
    internal fun isEnabledForTest(): Boolean = enabled

    /** Test access — snapshot of the super-property map for spec assertions. */
    @Suppress("unused")
    internal fun superPropsForTest(): Map<String, Any> = superProps.toMap()

    /** Test hook — reset internal state so a spec can re-init from a clean slate. */
    @Suppress("unused")
    internal fun resetForTest() {
        // Close any live client before dropping the reference.
        try { (client as? PostHog)?.close() } catch (_: Throwable) {}
        // Clearing enabled lets the next init run fully instead of returning early.
        client = null
        enabled = false
        superProps.clear()
    }
}
