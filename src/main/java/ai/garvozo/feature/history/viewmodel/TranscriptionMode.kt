package ai.garvozo.feature.history.viewmodel

/**
 * Modo de transcripción y su valor de `source`.
 */
enum class TranscriptionMode(val sourceValue: String) {
    /**
     * The string used for source is sourceValue, not the constant name.
     */
    CLOUD("cloud"),
    LOCAL("local"),
}
