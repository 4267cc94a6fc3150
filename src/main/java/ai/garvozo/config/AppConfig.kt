package ai.garvozo.config

import java.util.Properties

/**
 * Where the program finds its hosts and keys. Each value comes from an environment variable and
 * falls back to the local stand-in server (see the README), so a run with nothing set talks only
 * to this machine.
 */
object AppConfig {
    private const val LOCAL_STAND_IN = "http://127.0.0.1:8787"

    private fun setting(name: String, default: String): String =
        System.getenv(name)?.takeIf { it.isNotBlank() } ?: default

    /** The build's version, written into garvozo-build.properties by Maven. */
    @get:JvmName("appVersionValue")
    val appVersion: String by lazy {
        val props = Properties()
        AppConfig::class.java.getResourceAsStream("/garvozo-build.properties")?.use { props.load(it) }
        props.getProperty("version") ?: "0.0.0"
    }

    fun getAppVersion(): String = appVersion

    /** Same switch as the shell and Sentry read: the `io.ktor.development` system property. */
    fun isDev(): Boolean = System.getProperty("io.ktor.development") == "true"

    val apiUrl: String = setting("GARVOZO_API_URL", LOCAL_STAND_IN).trimEnd('/')

    val supabaseUrl: String = setting("GARVOZO_SUPABASE_URL", LOCAL_STAND_IN).trimEnd('/')

    val supabaseKey: String = setting("GARVOZO_SUPABASE_KEY", "stand-in-anon-key")

    /** Where local models are downloaded from. */
    val modelsUrl: String = setting("GARVOZO_MODELS_URL", "$LOCAL_STAND_IN/models").trimEnd('/')

    /** A blank key turns analytics off. */
    val posthogKey: String = System.getenv("GARVOZO_POSTHOG_KEY").orEmpty()

    val posthogHost: String = setting("GARVOZO_POSTHOG_HOST", LOCAL_STAND_IN)
}
