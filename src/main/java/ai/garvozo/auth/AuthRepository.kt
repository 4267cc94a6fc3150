package ai.garvozo.auth

import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.scope.Scope

/**
 * Authentication against Supabase Auth via the Kotlin SDK.
 */
interface AuthRepository {

    /** Session status flow from Supabase */
    val sessionStatus: Flow<SessionStatus>

    /** Current user account info. */
    val accountInfo: StateFlow<UserAccountDto?>

    /** Status of loading account info. */
    val accountLoadStatus: StateFlow<AccountLoadStatus>

    /** Per-session DI scope. null when the user is signed out. */
    val userScope: StateFlow<Scope?>

    /** Reload account info from the server. */
    fun refreshAccountInfo()

    /** Await reload of account info from the server. */
    suspend fun refreshAccountInfoAndAwait()

    /** Initiate Google OAuth sign-in via desktop browser flow. */
    suspend fun signInWithGoogle()

    /** Initiate Apple OAuth sign-in via desktop browser flow. */
    suspend fun signInWithApple()

    /** Initiate Microsoft OAuth sign-in via desktop browser flow. */
    suspend fun signInWithMicrosoft()

    /** Send a one-time code to [email]. */
    suspend fun sendEmailOtp(email: String, shouldCreateUser: Boolean = true)

    /** Verify a [token] from [sendEmailOtp]. */
    suspend fun verifyEmailOtp(email: String, token: String)

    /** Sign out and clear the session. */
    suspend fun signOut()

    /** Current user from the Supabase session, or null if the user is not authenticated. */
    suspend fun getCurrentUser(): UserInfo?

    /** Returns the JWT access token. */
    suspend fun getAccessToken(): String?

    /** Fetch current user account info. Null if not found/unauthenticated. */
    suspend fun getAccountInfo(): UserAccountDto?
}
