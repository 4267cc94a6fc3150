package ai.garvozo.auth

import ai.garvozo.config.AppConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient

/** The program's one sign-in client, pointed by AppConfig (the local stand-in unless set). */
val supabase: SupabaseClient = createSupabaseClient(AppConfig.supabaseUrl, AppConfig.supabaseKey) {
    install(Auth) { urlLauncher = RobustUrlLauncher }
}
