package ai.garvozo.ui

/**
 * Enumeration representing the different high-level navigation routes of the application.
 */
enum class AppRoute {
    /** Initial application splash screen. */
    SPLASH,

    /** Onboarding flow. */
    ONBOARDING,

    /** Model selection screen. */
    MODEL_SELECTION,

    /** Authentication flow. */
    AUTH,

    /** Primary application shell. */
    MAIN_APP
}
