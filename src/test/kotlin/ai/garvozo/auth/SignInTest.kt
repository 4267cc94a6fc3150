/*
 * Drives SupabaseAuthRepository and LoginViewModel against the sign-in server that
 * StandIn.startSignIn sets up once before all tests, and stopKoin runs after the last test. Each
 * test works through view-model intents or repository calls, reads the one-time code that the
 * server put in StandIn.store.outbox, and then checks the flows state, events, accountInfo and
 * userScope. Emails carry System.nanoTime, so tests that share the store never reuse a user.
 * Account info is cached in a temp directory, and a second AccountCacheService on that directory
 * shows what was written to disk rather than what is held in memory.
 */
package ai.garvozo.auth

import ai.garvozo.StandIn
import ai.garvozo.feature.auth.viewmodel.LoginEvent
import ai.garvozo.feature.auth.viewmodel.LoginIntent
import ai.garvozo.feature.auth.viewmodel.LoginViewModel
import ai.garvozo.feature.record.service.RecordingActivityRegistry
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.auth_error_otp_invalid
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.koin.core.context.stopKoin

/** Sign-in by email code and by browser against the stand-in, account info, and the forced sign-out. */
class SignInTest {
    /**
     * JUnit creates a new test instance for each test by default, so each test gets its own empty
     * cache directory.
     */
    private val cacheDir: File = Files.createTempDirectory("account").toFile()
    private val repo = SupabaseAuthRepository(cacheService = AccountCacheService(cacheDir))

    /**
     * Every test body is capped at 30 seconds, so a flow that never emits fails the test instead
     * of hanging it.
     */
    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(30.seconds, block) }

    @Test
    fun `email code - wrong code refused, right code signs in, account loaded and cached, sign-out clears`() = test {
        val vm = LoginViewModel(repo)
        val email = "ana-${System.nanoTime()}@example.com"
        vm.dispatch(LoginIntent.SetEmail(email))
        vm.dispatch(LoginIntent.SendOtp)
        // Waiting for otp.isWaiting means the send reached the server, so the outbox entry for
        // this email exists before it is read.
        vm.state.first { it.otp.isWaiting }
        val code = StandIn.store.outbox.getValue(email).code

        // Builds a wrong code of the same length by adding one to each digit modulo 10, so it can
        // never equal the real code; for example, 4091 becomes 5102.
        vm.dispatch(LoginIntent.SetOtpCode(code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")))
        vm.dispatch(LoginIntent.VerifyOtp)
        assertEquals(Res.string.auth_error_otp_invalid, vm.state.first { it.otp.errorRes != null }.otp.errorRes)

        vm.dispatch(LoginIntent.SetOtpCode(code))
        vm.dispatch(LoginIntent.VerifyOtp)
        assertEquals(LoginEvent.LoggedIn, vm.events.first())
        val account = repo.accountInfo.filterNotNull().first()
        assertEquals(PlanType.FREE, account.plan)
        assertEquals(email, account.email)
        // Waits for a full refresh so that the cache file has been written before a separate
        // reader loads it.
        repo.refreshAccountInfoAndAwait()
        assertEquals(account, AccountCacheService(cacheDir).load())
        // Kept so that, after sign-out, the test can check that the scope this session opened was
        // closed and not just dropped from the flow.
        val userScope = repo.userScope.filterNotNull().first()

        repo.signOut()
        repo.userScope.first { it == null }
        assertTrue(userScope.closed)
        assertNull(repo.accountInfo.value)
        assertNull(AccountCacheService(cacheDir).load())
    }

    @Test
    fun `Google sign-in comes back to the loopback listener through the stand-in browser`() = test {
        val vm = LoginViewModel(repo)
        vm.dispatch(LoginIntent.SignInWithGoogle)
        assertEquals(LoginEvent.LoggedIn, vm.events.first())
        assertEquals("google-user@stand-in.local", repo.getCurrentUser()?.email)
        assertFalse(vm.state.value.oauthWaiting)
        repo.signOut()
    }

    @Test
    fun `browser sign-in - a failing browser is told by its phase, one that never comes back times out`() = test {
        val e = assertFailsWith<OAuthLoopbackException> {
            signInWithOAuthLoopback(supabase, Google, OAUTH_CALLBACK_TIMEOUT) { error("no browser") }
        }
        // Wrapping the exception checks that oauthPhase still finds the phase through the cause;
        // the phase is BROWSER because the browser launcher itself threw.
        assertEquals(OAuthPhase.BROWSER, oauthPhase(RuntimeException(e)))
        // A launcher that does nothing means no callback ever arrives, so after one second the
        // call returns without throwing and no user is signed in.
        signInWithOAuthLoopback(supabase, Google, 1.seconds) { }
        assertNull(repo.getCurrentUser())
    }

    @Test
    fun `a 401 from account me signs out, but not while recording`() = test {
        val email = "bo-${System.nanoTime()}@example.com"
        repo.sendEmailOtp(email)
        repo.verifyEmailOtp(email, StandIn.store.outbox.getValue(email).code)
        val account = repo.accountInfo.filterNotNull().first()
        // accessTokens maps a token to a user id, so removing every entry for this id makes the
        // server refuse the client's still-held token with 401.
        val userId = StandIn.store.userByEmail(email)!!.id
        StandIn.store.accessTokens.values.removeIf { it == userId }

        // While a recording is marked active, the 401 must leave both the session and the cached
        // account in place; the finally block resets the flag even if the refresh throws, so later
        // tests are not affected.
        RecordingActivityRegistry.setActive(true)
        try {
            repo.refreshAccountInfoAndAwait()
        } finally {
            RecordingActivityRegistry.setActive(false)
        }
        assertNotNull(supabase.auth.currentSessionOrNull())
        assertEquals(account, repo.accountInfo.value)

        // With no recording active, the same refresh clears the session, the account info and the
        // user scope.
        repo.refreshAccountInfoAndAwait()
        assertNull(supabase.auth.currentSessionOrNull())
        assertNull(repo.accountInfo.value)
        repo.userScope.first { it == null }
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // Runs once before the class; stop then clears the global Koin context so that later
            // test classes can start their own.
            StandIn.startSignIn()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            stopKoin()
        }
    }
}
