package ai.garvozo.feature.record.viewmodel

import org.jetbrains.compose.resources.StringResource

/**
 * Snackbar payload. [Res] holds a [StringResource] that the UI resolves;
 * [Str] holds a raw string that is shown as is.
 */
sealed interface SnackbarMessage {
    /**
     * Text is shown verbatim, with no resource lookup.
     */
    data class Str(val value: String) : SnackbarMessage
    data class Res(val value: StringResource) : SnackbarMessage
}
