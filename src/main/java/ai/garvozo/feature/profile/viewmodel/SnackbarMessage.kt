package ai.garvozo.feature.profile.viewmodel

import org.jetbrains.compose.resources.StringResource

/** Mensagem de snackbar com i18n, referenciada por um [StringResource].
 *  [ResWithDate] é usado quando a string precisa de uma data ISO como parâmetro. */
sealed class SnackbarMessage {
    data class Res(val key: StringResource) : SnackbarMessage()
    /**
     * The date travels as an ISO string beside its key, not as a date type.
     */
    data class ResWithDate(val key: StringResource, val isoDate: String) : SnackbarMessage()
}
