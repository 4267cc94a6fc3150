package ai.garvozo.feature.onboarding.view

/** The onboarding steps, in the order they are shown. */
enum class OnboardingPhase { INTRO_PAGES, LOCAL_AI_INTRO, CALIBRATION }
