/*
 * Picks one top-level screen from the onboarding and model settings, the auth session, the account
 * load state and whether a recording is running, then cross-fades to that screen. The settings and
 * session flows start as null and Initializing, so early frames show the splash until real values
 * arrive. A two-second timer also holds the splash, whatever the other inputs say. The route is
 * recomputed only when one of its seven inputs changes, and the order of the when branches decides
 * which rule wins.
 */
package ai.garvozo.ui

import ai.garvozo.auth.AccountErrorKind
import ai.garvozo.auth.AccountLoadStatus
import ai.garvozo.auth.AuthRepository
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.onboarding.view.OnboardingScreen
import ai.garvozo.feature.record.service.RecordingActivityRegistry
import ai.garvozo.feature.settings.view.ModelSelectionScreen
import ai.garvozo.ui.components.LoadingHandler
import ai.garvozo.ui.components.LocalLoadingHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun AppRouter(onShowNotification: (String, String) -> Unit) {
    val appSettings: AppSettingsRepository = koinInject()
    val authRepo: AuthRepository = koinInject()
    val scope = rememberCoroutineScope()

    // Null here means the stored value has not been read yet, not that onboarding is unfinished.
    val onboardingCompleted: Boolean? by appSettings.onboardingCompleted.collectAsState(initial = null)
    val selectedWhisperModel: String? by appSettings.selectedWhisperModel.collectAsState(initial = null)
    val sessionStatus by authRepo.sessionStatus.collectAsState(initial = SessionStatus.Initializing)
    val accountInfo by authRepo.accountInfo.collectAsState()
    val accountLoadStatus by authRepo.accountLoadStatus.collectAsState()
    val isRecordingActive by RecordingActivityRegistry.isRecording.collectAsState()

    // Set to true once by the effect below and never reset while this composition lives.
    var splashMinTimeElapsed by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        delay(2000) // Mínimo visual para o Splash
        splashMinTimeElapsed = true
    }

    // Example: on a refresh failure caused by a network error, with account info already loaded,
    // the user stays on the main app instead of being sent to login.
    val route = remember(
        onboardingCompleted,
        selectedWhisperModel,
        sessionStatus,
        accountInfo,
        accountLoadStatus,
        splashMinTimeElapsed,
        isRecordingActive
    ) {
        // Only an auth-kind account error forces login; other error kinds fall through to the
        // session checks.
        val authError = accountLoadStatus is AccountLoadStatus.Error &&
            (accountLoadStatus as AccountLoadStatus.Error).kind == AccountErrorKind.Auth
        // While a recording runs for a known account, this shield keeps auth failures from
        // replacing the main app.
        val recordingShield = isRecordingActive && accountInfo != null

        when {
            !splashMinTimeElapsed -> AppRoute.SPLASH
            onboardingCompleted == null -> AppRoute.SPLASH
            onboardingCompleted == false -> AppRoute.ONBOARDING
            // Until a model is chosen, no session or account rule is checked.
            selectedWhisperModel == null -> AppRoute.MODEL_SELECTION
            (sessionStatus as? SessionStatus.RefreshFailure)?.cause is RefreshFailureCause.NetworkError
                    && accountInfo != null -> AppRoute.MAIN_APP
            (sessionStatus as? SessionStatus.RefreshFailure)?.cause is RefreshFailureCause.InternalServerError
                    && !recordingShield -> AppRoute.AUTH
            authError && !recordingShield -> AppRoute.AUTH
            sessionStatus is SessionStatus.Initializing -> AppRoute.SPLASH
            sessionStatus is SessionStatus.Authenticated -> when {
                accountInfo != null
                        || accountLoadStatus is AccountLoadStatus.Error -> AppRoute.MAIN_APP
                else -> AppRoute.SPLASH
            }
            // Reached only when the session is neither initializing nor authenticated, such as a
            // sign-out during a recording.
            recordingShield -> AppRoute.MAIN_APP
            else -> AppRoute.AUTH
        }
    }

    // Children below this point get a handler whose register and unregister calls do nothing.
    val noOpLoadingHandler = remember {
        object : LoadingHandler {
            override fun registerLoading() {}
            override fun unregisterLoading() {}
        }
    }

    CompositionLocalProvider(LocalLoadingHandler provides noOpLoadingHandler) {
        Crossfade(targetState = route) { currentRoute ->
            when (currentRoute) {
                AppRoute.SPLASH -> SplashScreen()
                AppRoute.ONBOARDING -> OnboardingScreen(
                    onFinish = remember(scope, appSettings) {
                        {
                            // The flag is written asynchronously, so the route changes when the
                            // settings flow emits true, not when this callback returns.
                            scope.launch {
                                appSettings.setOnboardingCompleted(true)
                            }
                            // Returning Unit keeps the lambda typed as () -> Unit instead of
                            // returning the launched Job.
                            Unit
                        }
                    }
                )
                AppRoute.MODEL_SELECTION -> ModelSelectionScreen(
                    onContinue = remember { {} }
                )
                AppRoute.AUTH -> {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                        content = ComposableSingletonsAppRouterKt.loginScreen
                    )
                }
                AppRoute.MAIN_APP -> {
                    val user = (sessionStatus as? SessionStatus.Authenticated)?.session?.user
                    MainScreen(onShowNotification = onShowNotification)
                }
            }
        }
    }
}
