package ai.garvozo.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.UrlLauncher
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.OAuthProvider
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long the loopback listener waits for the browser to come back. */
val OAUTH_CALLBACK_TIMEOUT: Duration = 2.minutes

/** Where a browser sign-in stood when it failed. */
enum class OAuthPhase(val label: String) {
    /** Starting the loopback listener and building the sign-in URL. */
    LISTENER("listener"),
    /** Opening the browser on the sign-in URL. */
    BROWSER("browser"),
    /** Waiting for the redirect to the listener and exchanging its code. */
    CALLBACK("callback"),
}

/** The phase of the first [OAuthLoopbackException] in [t]'s cause chain, or null. */
fun oauthPhase(t: Throwable): OAuthPhase? =
    generateSequence(t) { it.cause.takeIf { c -> c !== it } }
        .filterIsInstance<OAuthLoopbackException>()
        .firstOrNull()?.phase

/**
 * Browser sign-in with [provider] through supabase-kt's own loopback listener: it opens the sign-in
 * URL with [openUrl] and waits up to [timeout] for the redirect. Returns without a session when the
 * wait runs out; a failure comes wrapped in [OAuthLoopbackException] with its phase.
 */
suspend fun signInWithOAuthLoopback(
    client: SupabaseClient,
    provider: OAuthProvider,
    timeout: Duration,
    openUrl: suspend (String) -> Unit,
) {
    val config = client.auth.config
    val launcher = config.urlLauncher
    var phase = OAuthPhase.LISTENER
    config.httpCallbackConfig.timeout = timeout
    config.urlLauncher = UrlLauncher { _, url ->
        phase = OAuthPhase.BROWSER
        openUrl(url)
        phase = OAuthPhase.CALLBACK
    }
    try {
        client.auth.signInWith(provider)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw OAuthLoopbackException(phase, e)
    } finally {
        config.urlLauncher = launcher
    }
}
