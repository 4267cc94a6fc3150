/*
 * Builds the Koin dependency graph for the app: one shared Ktor client with timeouts, JSON
 * decoding and per-request headers, repositories that take it, and ViewModels with three
 * lifetimes. Singletons live for the whole app, scoped entries live only while a UserSession scope
 * is open, and factories return a new instance on each lookup. Koin resolves each get() by type
 * when an entry is first requested, so every requested type must be declared in a loaded module.
 * Auth state reaches requests through the shared supabase object, which is read on each request.
 */
package ai.garvozo.di

import ai.garvozo.auth.AccountCache
import ai.garvozo.auth.AccountCacheService
import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.SupabaseAuthRepository
import ai.garvozo.auth.supabase
import ai.garvozo.config.AppConfig
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.data.repository.LanguageRepository
import ai.garvozo.feature.auth.viewmodel.LoginViewModel
import ai.garvozo.feature.chat.data.ChatRepository
import ai.garvozo.feature.chat.viewmodel.ChatViewModel
import ai.garvozo.feature.documents.data.DocumentRepository
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.viewmodel.HistoryViewModel
import ai.garvozo.feature.keywords.data.KeywordListsRepository
import ai.garvozo.feature.keywords.data.KeywordListsRepositoryImpl
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.onboarding.service.BenchmarkService
import ai.garvozo.feature.profile.data.BillingRepository
import ai.garvozo.feature.profile.data.PlansRepository
import ai.garvozo.feature.profile.viewmodel.PlansViewModel
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.feature.settings.viewmodel.ModelSelectionViewModel
import ai.garvozo.feature.settings.viewmodel.SettingsViewModel
import ai.garvozo.feature.workspace.data.WorkspaceRepository
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.telemetry.TelemetryService
import ai.garvozo.update.UpdateCheckService
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.dsl.module
import java.util.Locale

val appModule = module {
    single { AppSettingsRepository() }

    single {
        HttpClient(CIO) {
            // Default timeouts for all calls.
            install(HttpTimeout) {
                // In milliseconds: the whole call may take 30 s, connecting 10 s, and a gap
                // between socket packets 30 s.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 30_000
            }
            install(ContentNegotiation) {
                // ignoreUnknownKeys lets responses with extra fields still decode, and isLenient
                // accepts JSON that is not strict, such as unquoted strings.
                json(Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                })
            }
            // Ktor runs this block for every request built by this client, so the locale and the
            // token are read at send time, not when the client is created.
            defaultRequest {
                // Send the device's default language tag so the backend can
                // localise its responses.
                header(HttpHeaders.AcceptLanguage, Locale.getDefault().toLanguageTag())
                // Every request carries the app's version.
                header("X-Garvozo-App-Version", AppConfig.appVersion)
                // With no session the token is null, so no Authorization header is added and the
                // request goes out without credentials.
                supabase.auth.currentAccessTokenOrNull()?.let { token ->
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
        }
    }

    // Registered under the interface type, so consumers must ask for KeywordListsRepository; a
    // lookup of KeywordListsRepositoryImpl itself would not resolve.
    single<KeywordListsRepository> { KeywordListsRepositoryImpl(get()) }
    single { HistoryRepository(get()) }
    single { WorkspaceRepository(get()) }
    single { DocumentRepository() }
    single { ChatRepository() }
    single { BillingRepository(get()) }
    single { PlansRepository(get()) }
    single { LanguageRepository(get()) }

    // User-scoped ViewModels live in the UserSession scope.
    scope<UserSession> {
        // Each open UserSession scope gets one instance, which is dropped when that scope closes;
        // resolving these outside such a scope fails.
        scoped { KeywordListsViewModel(get()) }
        scoped { WorkspacesViewModel(get(), get(), get()) }
        scoped { HistoryViewModel(get(), get(), get(), get(), get()) }
        // The explicit type parameter pins the sixth argument to TelemetryService.
        scoped { RecordViewModel(get(), get(), get(), get(), get(), get<TelemetryService>()) }
    }

    // Per-file state — every open detail screen gets its own instance.
    factory { DocumentViewModel(get()) }
    // Per-chat-session state — a fresh instance each entry.
    factory { ChatViewModel(get()) }

    // User preferences: stays at app scope.
    single { SettingsViewModel(get(), get(), get()) }
    // Top-level model-selection VM, shared as a singleton.
    single { ModelSelectionViewModel(get(), get()) }
    // Factories give each login or plans screen its own state, with nothing carried over from a
    // previous visit.
    factory { LoginViewModel(get()) }
    factory { PlansViewModel(get(), get(), get()) }

    // Telemetry: best-effort event capture.
    single { TelemetryService(get(), get()) }

    // Background upload queue, shared as a singleton.
    single { SystemAudioUploadQueue(get()) }
    single { LocalProcessingManager(get(), get(), get(), get()) }

    // On-device feasibility benchmark.
    single { BenchmarkService(get()) }

    // Update checker.
    single { UpdateCheckService(get(), get()) }

    // SupabaseClient is a singleton surfaced via DI for code that needs it
    // directly. AuthRepository wraps it.
    single<SupabaseClient> { supabase }

    // Exposed only as the AccountCache interface, so it is injected under that type.
    single<AccountCache> { AccountCacheService() }

    // Both dependencies are resolved by type. As a singleton this repository outlives any
    // UserSession scope, unlike the scoped ViewModels.
    single<AuthRepository> { SupabaseAuthRepository(get(), get()) }
}
