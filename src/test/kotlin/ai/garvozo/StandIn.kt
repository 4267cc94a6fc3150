package ai.garvozo

import ai.garvozo.config.AppConfig
import java.net.URI
import standin.Store
import standin.startStandIn

/**
 * The stand-in server, started once per test run on the port that AppConfig points at
 * (Surefire sets GARVOZO_API_URL to a free port). Tests reach its memory through [store].
 */
object StandIn {
    val store = Store()

    init {
        startStandIn(URI(AppConfig.apiUrl).port, store)
    }

    /** Starts the server if it is not running yet. */
    fun ensureStarted(): Store = store
}
