package ai.garvozo.auth

import ai.garvozo.config.AppConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient

/**
 * The program's one Supabase client (sign-in only), pointed at [AppConfig.supabaseUrl]. Browser
 * sign-in uses the PKCE flow: the loopback listener receives a one-time code and exchanges it.
 */
val supabase: SupabaseClient = createSupabaseClient(AppConfig.supabaseUrl, AppConfig.supabaseKey) {
    install(Auth) {
        flowType = FlowType.PKCE
        urlLauncher = RobustUrlLauncher
    }
}
