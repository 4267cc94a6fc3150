package ai.garvozo.feature.data

import org.jetbrains.compose.resources.StringResource

/**
 * Mensajes internacionalizados para la UI.
 *
 * Los errores del servidor se mapean a un recurso string de Compose o se muestran
 * como mensaje dinámico tomado de la respuesta de la API.
 */
sealed interface UiMessage {
    data class Resource(val res: StringResource) : UiMessage
    /**
     * Holds the backend's error text verbatim, unlike Resource, which points to a localized
     * string.
     */
    data class Dynamic(val value: String) : UiMessage
}
