/*
 * Builds the desktop app's root composable. It starts Koin once, resolves app-wide services from
 * it, and launches background work as effects: update checks, the system-audio upload worker,
 * telemetry setup, and the session and plan collectors. It then opens one window that shows either
 * a forced-update screen or the router with an update overlay. Close requests set a flag instead
 * of exiting whenever local jobs are in progress or the record view model reports recording. That
 * flag opens a confirmation dialog whose text is built from the recording mode and the job count.
 */
package ai.garvozo

import ai.garvozo.auth.AuthRepository
import ai.garvozo.di.appModule
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.ui.AppRouter
import ai.garvozo.ui.components.GarvozoAlertDialog
import ai.garvozo.ui.components.GarvozoDialogType
import ai.garvozo.ui.theme.GarvozoTheme
import ai.garvozo.update.UpdateCheckService
import ai.garvozo.util.KeywordNotifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import kotlin.jvm.internal.Ref
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_icon
import garvozo.composeapp.generated.resources.close_confirm_button
import garvozo.composeapp.generated.resources.close_confirm_jobs_suffix
import garvozo.composeapp.generated.resources.close_confirm_message
import garvozo.composeapp.generated.resources.close_confirm_recording_cloud_batch
import garvozo.composeapp.generated.resources.close_confirm_recording_cloud_stream
import garvozo.composeapp.generated.resources.close_confirm_recording_local
import garvozo.composeapp.generated.resources.close_confirm_title
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.core.context.startKoin

/**
 * Because appContent is an ApplicationScope extension, exitApplication is in reach for the close
 * flow, the confirm button and the forced-update screen.
 */
object ComposableSingletons {
    internal val appContent: @Composable ApplicationScope.() -> Unit = {
        val koinApp = remember {
            // Wrapped in remember so recomposition reuses the started application instead of
            // starting a second global Koin context.
            startKoin {
                modules(appModule)
            }
        }
        val appSettingsRepository = remember {
            // Each service is resolved inside remember, so every recomposition sees the same
            // instance and the effects keyed on them do not restart.
            koinApp.koin.get<ai.garvozo.data.AppSettingsRepository>()
        }
        val localProcessingManager = remember {
            koinApp.koin.get<ai.garvozo.feature.record.service.LocalProcessingManager>()
        }
        val telemetryService = remember {
            koinApp.koin.get<ai.garvozo.telemetry.TelemetryService>()
        }
        val authRepository = remember {
            koinApp.koin.get<AuthRepository>()
        }
        val updateCheckService = remember {
            koinApp.koin.get<UpdateCheckService>()
        }
        val systemAudioUploadQueue = remember {
            koinApp.koin.get<SystemAudioUploadQueue>()
        }
        
        // The user-bound Koin scope; RecordViewModel is resolved from it while a user scope exists.
        val userScope by authRepository.userScope.collectAsState()
        val recordViewModel = userScope?.let { remember(it) { it.get<RecordViewModel>() } }
        
        val scope = rememberCoroutineScope()
        val keywordNotifier = remember { KeywordNotifier(appSettingsRepository, scope) }

        // Update check
        LaunchedEffect(updateCheckService) {
            // Receives the rememberCoroutineScope rather than the effect's own scope, so work it
            // launches there is tied to this composition's lifetime.
            updateCheckService.start(scope)
        }

        LaunchedEffect(systemAudioUploadQueue) {
            // Keyed on the remembered queue, so the worker is started once unless a different
            // queue instance appears.
            systemAudioUploadQueue.startWorker()
        }

        // Crash reporting (Sentry) and product analytics (PostHog).
        LaunchedEffect(Unit) {
            ai.garvozo.telemetry.SentryService.init(appSettingsRepository)
            ai.garvozo.telemetry.PostHogService.init(appSettingsRepository)
            // Runs after both init calls. The environment is "development" only when the
            // io.ktor.development property parses as true; a missing or any other value gives
            // "production".
            ai.garvozo.telemetry.analyticsRegister(
                mapOf(
                    "app_version" to ai.garvozo.config.AppConfig.getAppVersion(),
                    "os_name" to (System.getProperty("os.name") ?: "unknown"),
                    "os_arch" to (System.getProperty("os.arch") ?: "unknown"),
                    "locale" to java.util.Locale.getDefault().toLanguageTag(),
                    "environment" to if (System.getProperty("io.ktor.development")
                            ?.toBoolean() == true
                    ) "development" else "production",
                )
            )
            ai.garvozo.telemetry.analyticsCapture("app_started")
            // Close PostHog when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(Thread {
                // PostHogService.close runs from a separate thread during JVM shutdown, after the
                // window code has stopped.
                ai.garvozo.telemetry.PostHogService.close()
            })

            // Report uncaught exceptions to Sentry, then hand off to the previous
            // handler, or print the stack trace when there is none.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // The previous handler is read before it is replaced, so the chain keeps going.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching {
                    // runCatching keeps a failure in Sentry reporting from stopping the handoff
                    // below.
                    ai.garvozo.telemetry.SentryService.captureException(throwable, mapOf("thread" to thread.name, "source" to "uncaught"))
                }
                if (previous != null) previous.uncaughtException(thread, throwable) else throwable.printStackTrace()
            }
        }
        
        LaunchedEffect(Unit) {
            // A mutable holder that starts at null. It is passed by reference to
            // SessionStatusCollector along with this effect's scope and the telemetry service.
            val oIdentified = Ref.ObjectRef<String?>()
            // collect suspends until the flow ends, so each flow gets its own effect. Putting both
            // collects in one effect would hold back the second until the first finished.
            authRepository.sessionStatus.collect(SessionStatusCollector(oIdentified, this, telemetryService))
        }
        LaunchedEffect(Unit) {
            authRepository.accountInfo.collect(PlanCollector)
        }

        val windowSize = remember { fittedWindowSizeForScreen(1100, 800) }
        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            width = windowSize.width.dp,
            height = windowSize.height.dp
        )
        
        val activeJobs by localProcessingManager.jobs.collectAsState()
        // Jobs that are still in progress.
        val activeJobCount = activeJobs.count { it.status.name in listOf("PENDING", "TRANSCRIBING", "DIARIZING", "UPLOADING") }
        val hasActiveJobs = activeJobCount > 0
        
        val recordState = recordViewModel?.state?.collectAsState()?.value
        val isRecording = recordState?.isRecording ?: false
        val transcriptionMode = recordState?.transcriptionMode
        val isRealTimeRecording = recordState?.realtimeEnabled ?: false
        val needsCloseConfirm = hasActiveJobs || isRecording
        
        var showCloseConfirmDialog by remember { mutableStateOf(false) }
        val appIcon = painterResource(Res.drawable.app_icon)
        
        Window(
            onCloseRequest = {
                if (needsCloseConfirm) {
                    // Ask for confirmation while recording or processing
                    showCloseConfirmDialog = true
                } else {
                    // For example, with jobs TRANSCRIBING and UPLOADING plus one job in any other
                    // status, activeJobCount is 2, so the dialog opens instead of reaching this
                    // exit. The lambda is rebuilt on recomposition, so it always sees the current
                    // needsCloseConfirm.
                    exitApplication()
                }
            },
            state = windowState,
            title = "Garvozo",
            icon = appIcon,
            undecorated = false,
            transparent = false,
            resizable = true,
            enabled = true,
            focusable = true,
            alwaysOnTop = false,
        ) {
            // Keyed on Unit, so it runs once when the window content first composes. It raises the
            // window and then asks for focus.
            LaunchedEffect(Unit) {
                // Bring the window to the front on start
                window.toFront()
                window.requestFocus()
            }
            GarvozoTheme {
                // Collected inside the theme so a status change recomposes only this content.
                val updateStatus by updateCheckService.status.collectAsState()

                // The safe cast yields null for any other status, and the normal UI is shown in
                // that case.
                val forceUpdate = updateStatus as? ai.garvozo.update.UpdateStatus.ForceUpdate
                if (forceUpdate != null) {
                    // onQuit exits directly, without the close-confirmation check.
                    ai.garvozo.feature.update.view.UpdateRequiredScreen(
                        status = forceUpdate,
                        onQuit = {
                            exitApplication()
                        }
                    )
                } else {
                    // Later children of a Box draw above earlier ones, so the update overlay sits
                    // on top of the router.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Router notifications go to the KeywordNotifier built from the settings
                        // repository and the composition scope.
                        AppRouter(
                            onShowNotification = { title, message ->
                                keywordNotifier.showNotification(title, message)
                            }
                        )
                        
                        ai.garvozo.feature.update.view.UpdateNotificationOverlay()
                    }
                }
                
                // Placed after the content branch, so the dialog also appears above the
                // forced-update screen.
                if (showCloseConfirmDialog) {
                    // Local mode is checked first, so a local recording gets the local text
                    // whatever realtimeEnabled says. Otherwise realtimeEnabled chooses between the
                    // stream and batch texts. When not recording this is null.
                    val recordingDescription = if (isRecording) {
                        // The message depends on how the current recording is transcribed
                        when {
                        transcriptionMode == ai.garvozo.feature.record.viewmodel.TranscriptionMode.Local ->
                                stringResource(Res.string.close_confirm_recording_local)
                            isRealTimeRecording ->
                                stringResource(Res.string.close_confirm_recording_cloud_stream)
                            else ->
                                stringResource(Res.string.close_confirm_recording_cloud_batch)
                        }
                    } else null
                    // While recording, the job count goes into the suffix text, which follows the
                    // recording text. Otherwise it fills the standalone message. With no active
                    // jobs this is null.
                    val jobsDescription = when {
                        !hasActiveJobs -> null
                        isRecording -> stringResource(Res.string.close_confirm_jobs_suffix).format(activeJobCount)
                        else -> stringResource(Res.string.close_confirm_message).format(activeJobCount)
                    }
                    // The empty separator concatenates the parts. For example, a local recording
                    // with 3 jobs gives the local text followed by the suffix formatted with 3. If
                    // neither part is present, the message is an empty string.
                    val message = listOfNotNull(recordingDescription, jobsDescription)
                        .joinToString(separator = "")
                    // Dismiss only clears the flag and leaves the app running. Confirm clears it
                    // and then exits.
                    GarvozoAlertDialog(
                        title = stringResource(Res.string.close_confirm_title),
                        message = message,
                        type = GarvozoDialogType.Warning,
                        onDismiss = { showCloseConfirmDialog = false },
                        onConfirm = {
                            showCloseConfirmDialog = false
                            exitApplication()
                        },
                        confirmText = stringResource(Res.string.close_confirm_button)
                    )
                }
            }
        }
    }
}
