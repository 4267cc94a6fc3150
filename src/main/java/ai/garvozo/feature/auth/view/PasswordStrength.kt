package ai.garvozo.feature.auth.view

/** Strength levels of a password, from none to strong. */
internal enum class PasswordStrength { None, Weak, Fair, Good, Strong }
