package ai.garvozo.feature.data

/**
 * Identifica el tipo de error para que la UI pueda reaccionar de forma apropiada.
 */
enum class ErrorKind {
    /** 401 — token expirado o inválido. */
    Auth,

    /** Sin conexión al servidor (ECONNREFUSED, timeout, DNS fallo). */
    Network,

    /** Cualquier otro error del servidor o fallo inesperado. */
    Server,

    /**
     * 402 — el usuario alcanzó su cuota de uso.
     */
    QuotaExceeded,
}
