package ai.garvozo.feature.data

/**
 * Resource<T> — contenedor de estados UI.
 *
 * Resource.Loading  → carga en curso
 * Resource.Success  → datos recibidos
 * Resource.Error    → mensaje y tipo de error
 */
sealed class Resource<out T> {
    object Loading : Resource<Nothing>()

    data class Success<T>(val data: T) : Resource<T>()

    /**
     * Kind defaults to Server; only 401, 402 and network failures set another kind.
     */
    data class Error(
        val message: UiMessage,
        val kind: ErrorKind = ErrorKind.Server
    ) : Resource<Nothing>()
}
