package ai.garvozo.auth

import ai.garvozo.di.UserSession
import ai.garvozo.feature.record.service.RecordingActivityRegistry
import ai.garvozo.net.ApiEndpoints
import ai.garvozo.telemetry.telemetryBreadcrumb

import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Apple
import io.github.jan.supabase.auth.providers.Azure
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json

import java.net.ConnectException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.coroutines.cancellation.CancellationException

class SupabaseAuthRepository(
    private val httpClient: HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json() }
    },
    private val cacheService: AccountCache = NoOpAccountCache,
) : AuthRepository {

    // `SupervisorJob` lets one failing refresh fail alone without cancelling the session collector
    // or polling.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val sessionStatus: Flow<SessionStatus> = supabase.auth.sessionStatus

    private val _accountInfo = MutableStateFlow<UserAccountDto?>(null)
    override val accountInfo: StateFlow<UserAccountDto?> = _accountInfo.asStateFlow()

    private val _accountLoadStatus = MutableStateFlow<AccountLoadStatus>(AccountLoadStatus.Loading)
    override val accountLoadStatus: StateFlow<AccountLoadStatus> = _accountLoadStatus.asStateFlow()

    private val _userScope = MutableStateFlow<Scope?>(null)
    override val userScope: StateFlow<Scope?> = _userScope.asStateFlow()

    private var pollingJob: Job? = null

    /// Last user id we observed in Authenticated state. Used to skip
    /// reopening the user scope while the user is unchanged.
    private var currentUserId: String? = null

    /// Serialises account refreshes.
    private val refreshMutex = Mutex()

    /// True while a refresh job is queued or running. Any caller that
    /// lands during that window is dropped. Pairs with `refreshMutex`
    /// for actual serialisation.
    private val refreshInFlight = AtomicBoolean(false)

    init {
        // Synchronously hydrate the StateFlow from cache before the first
        // network response lands.
        cacheService.load()?.let { cached ->
            _accountInfo.value = cached
            // Marking `Success` here means a failing first refresh keeps the cached data instead
            // of showing an error.
            _accountLoadStatus.value = AccountLoadStatus.Success
        }

        repoScope.launch {
            sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        val newUserId = status.session.user?.id
                        // `currentUserId` is set before opening so the next emission for the same
                        // user skips reopening.
                        if (shouldOpenUserScope(_userScope.value?.closed == false, currentUserId, newUserId)) {
                            currentUserId = newUserId
                            openUserScope()
                        }
                        // Runs on every Authenticated emission; the in-flight flag drops any that
                        // overlap a running refresh.
                        refreshAccountInfo()
                        // Checks `isActive` rather than null, so polling restarts after a sign-out
                        // cancelled the old job.
                        if (pollingJob?.isActive != true) startPolling()
                    }
                    is SessionStatus.NotAuthenticated -> {
                        _accountInfo.value = null
                        _accountLoadStatus.value = AccountLoadStatus.Loading
                        cacheService.clear()
                        pollingJob?.cancel()
                        closeUserScope()
                        currentUserId = null
                    }
                    is SessionStatus.Initializing -> Unit
                    is SessionStatus.RefreshFailure -> {
                        // Only sign out on InternalServerError. A NetworkError
                        // keeps the cached session.
                        when (val cause = status.cause) {
                            is RefreshFailureCause.NetworkError -> {
                                println("[Auth] RefreshFailure cause=NetworkError (${cause.exception::class.simpleName}) — staying offline, keeping cached session.")
                            }
                            is RefreshFailureCause.InternalServerError -> {
                                println("[Auth] RefreshFailure cause=InternalServerError — terminal, forcing signOut.")
                                _accountInfo.value = null
                                _accountLoadStatus.value = AccountLoadStatus.Error(AccountErrorKind.Auth)
                                cacheService.clear()
                                pollingJob?.cancel()
                                closeUserScope()
                                currentUserId = null
                                // Calls the Supabase sign-out directly; failures are ignored since
                                // local state is already cleared above.
                                runCatching { supabase.auth.signOut() }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openUserScope() {
        // Closes the previous open scope first, so two user scopes are never live at once.
        _userScope.value?.takeIf { !it.closed }?.close()
        val koin = GlobalContext.get()
        // A random id means a new scope never reuses the id of an earlier one.
        val id = "user-session-${UUID.randomUUID()}"
        _userScope.value = koin.createScope(id, named<UserSession>())
        println("[Auth] Opened UserSession scope id=$id")
    }

    private fun closeUserScope() {
        val scope = _userScope.value
        if (scope != null && !scope.closed) {
            println("[Auth] Closing UserSession scope id=${scope.id}")
            // A throwing `close()` still lets `_userScope` be reset to null below.
            runCatching { scope.close() }
        }
        _userScope.value = null
    }

    /**
     * Refreshes account info every five minutes while active.
     */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = repoScope.launch {
            while (isActive) {
                // 300_000 ms is 5 minutes. The first poll waits a full interval because the
                // Authenticated branch has already refreshed.
                delay(300_000)
                refreshAccountInfo()
            }
        }
    }

    override fun refreshAccountInfo() {
        // If a refresh is already queued or running, drop this call.
        // The in-flight one will read fresh state from the backend.
        if (!refreshInFlight.compareAndSet(false, true)) return
        // The flag is set before launching, so two calls in quick succession start one job, not
        // two.
        repoScope.launch {
            try {
                refreshMutex.withLock { performRefreshLocked() }
            } finally {
                // Reset in `finally` so a failed or cancelled refresh can't leave the flag stuck
                // at true, which would drop every later call.
                refreshInFlight.set(false)
            }
        }
    }

    // This skips `refreshInFlight`, so it can run right after a queued background refresh; the
    // mutex still keeps them from overlapping.
    override suspend fun refreshAccountInfoAndAwait() {
        refreshMutex.withLock { performRefreshLocked() }
    }

    private suspend fun performRefreshLocked() {
        // `wasLoaded` decides whether failures surface. Data hydrated from cache in `init` counts
        // as loaded, so a failed first network refresh stays silent.
        val previous = _accountInfo.value
        val wasLoaded = previous != null

        // First load only: flip status to Loading. Silent refreshes over
        // existing data never flip the status.
        if (!wasLoaded) {
            _accountLoadStatus.value = AccountLoadStatus.Loading
        }

        try {
            val token = getAccessToken()
            if (token == null) {
                // Stay silent if we already have data.
                if (!wasLoaded) {
                    _accountLoadStatus.value = AccountLoadStatus.Error(AccountErrorKind.Auth)
                }
                return
            }
            val response: HttpResponse = httpClient.get("${ApiEndpoints.http}/account/me") {
                header("Authorization", "Bearer $token")
            }

            if (response.status == HttpStatusCode.Unauthorized) {
                // While recording, the sign-out waits: the account is kept so the router's
                // recording shield holds, and the next refresh after the recording signs out.
                if (RecordingActivityRegistry.isRecording.value) {
                    _accountLoadStatus.value = AccountLoadStatus.Error(AccountErrorKind.Auth)
                    return
                }
                // 401 is terminal — clear and sign out.
                _accountInfo.value = null
                _accountLoadStatus.value = AccountLoadStatus.Error(AccountErrorKind.Auth)
                cacheService.clear()
                // `signOut` does not take `refreshMutex`, so calling it while holding the lock
                // can't deadlock.
                signOut()
                return
            }

            // Non-2xx replies other than 401 keep the existing data; only a first load reports
            // `Server`.
            if (response.status.value !in 200..299) {
                if (!wasLoaded) {
                    _accountLoadStatus.value = AccountLoadStatus.Error(AccountErrorKind.Server)
                }
                return
            }

            // A body that fails to parse throws into the catch below and keeps the previous data.
            val dto = response.body<UserAccountDto>()
            _accountInfo.value = dto
            _accountLoadStatus.value = AccountLoadStatus.Success
            cacheService.save(dto)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (!wasLoaded) {
                val kind = if (isNetworkError(t)) AccountErrorKind.Network else AccountErrorKind.Server
                _accountLoadStatus.value = AccountLoadStatus.Error(kind)
            }
            // else: silent — keep the stale data.
        }
    }

    private fun isNetworkError(t: Throwable): Boolean {
        // Match by simple class name + recursive cause walk.
        val name = t::class.simpleName.orEmpty()
        return when {
            t is ConnectException -> true
            name == "ConnectTimeoutException" -> true
            name == "UnresolvedAddressException" -> true
            name == "HttpRequestTimeoutException" -> true
            // Walks the cause chain, so an exception wrapping a `ConnectException` still counts as
            // a network error. Matching by simple name avoids importing those exception classes.
            t.cause?.let(::isNetworkError) == true -> true
            else -> false
        }
    }

    override suspend fun signInWithGoogle() {
        telemetryBreadcrumb("auth", "signIn (google)")
        signInWithOAuthLoopback(supabase, Google, OAUTH_CALLBACK_TIMEOUT) { url ->
            RobustUrlLauncher.openUrl(supabase, url)
        }
    }

    override suspend fun signInWithApple() {
        telemetryBreadcrumb("auth", "signIn (apple)")
        signInWithOAuthLoopback(supabase, Apple, OAUTH_CALLBACK_TIMEOUT) { url ->
            RobustUrlLauncher.openUrl(supabase, url)
        }
    }

    /** Microsoft via Supabase's Azure provider, loopback sign-in. */
    override suspend fun signInWithMicrosoft() {
        telemetryBreadcrumb("auth", "signIn (microsoft)")
        signInWithOAuthLoopback(supabase, Azure, OAUTH_CALLBACK_TIMEOUT) { url ->
            RobustUrlLauncher.openUrl(supabase, url)
        }
    }

    /** Sends an email OTP; [shouldCreateUser] controls whether a new user may be created. */
    override suspend fun sendEmailOtp(email: String, shouldCreateUser: Boolean) {
        telemetryBreadcrumb("auth", "otp requested")
        val normalized = email.trim().lowercase()
        supabase.auth.signInWith(OTP) {
            this.email = normalized
            createUser = shouldCreateUser
        }
    }

    /** Verifies [token] for [email] and starts a session (`type` = `email`). */
    override suspend fun verifyEmailOtp(email: String, token: String) {
        telemetryBreadcrumb("auth", "otp verified")
        val normalized = email.trim().lowercase()
        // Trimming drops whitespace picked up when the code is pasted.
        supabase.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = normalized, token = token.trim())
    }

    override suspend fun signOut() {
        telemetryBreadcrumb("auth", "signOut")
        // Wrap the local-state wipe in `NonCancellable` so a cancelled
        // caller can't leave the cache, account-info StateFlow, or
        // Supabase's local session partially torn down.
        // The remote sign-out is capped at 3 s.
        withContext(NonCancellable) {
            // Local state is wiped before the network call, so observers see signed-out state even
            // if the remote call hangs.
            cacheService.clear()
            _accountInfo.value = null
            _accountLoadStatus.value = AccountLoadStatus.Loading
            // On timeout this yields null and execution continues to `clearSession`.
            withTimeoutOrNull(3.seconds) {
                runCatching { supabase.auth.signOut() }
            }
            // `clearSession` finalises sign-out locally regardless of
            // the remote outcome.
            runCatching { supabase.auth.clearSession() }
        }
    }

    /// Returns the supabase-kt UserInfo of the current session, without
    /// hitting the network.
    override suspend fun getCurrentUser(): UserInfo? {
        return supabase.auth.currentSessionOrNull()?.user
    }

    // Side effect: a failure here signs the user out and sets `Error(Auth)`, even during a silent
    // refresh.
    override suspend fun getAccessToken(): String? {
        return try {
            supabase.auth.currentAccessTokenOrNull()
        } catch (_: Exception) {
            // Token can't be obtained: drop in-memory state and sign out.
            _accountInfo.value = null
            _accountLoadStatus.value = AccountLoadStatus.Error(AccountErrorKind.Auth)
            cacheService.clear()
            try { supabase.auth.signOut() } catch (_: Exception) {}
            null
        }
    }

    // This does not touch the StateFlows or cache. Any failure, including a missing token, returns
    // null.
    override suspend fun getAccountInfo(): UserAccountDto? {
        return try {
            val token = getAccessToken() ?: return null
            val response: HttpResponse = httpClient.get("${ApiEndpoints.http}/account/me") {
                header("Authorization", "Bearer $token")
            }
            response.body<UserAccountDto>()
        } catch (_: Throwable) {
            null
        }
    }
}
