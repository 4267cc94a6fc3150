package ai.garvozo.auth

/** Status of loading account info. */
sealed class AccountLoadStatus {
    data object Loading : AccountLoadStatus()
    data object Success : AccountLoadStatus()
    /**
     * Only Error carries data; Loading and Success are singletons.
     */
    data class Error(val kind: AccountErrorKind) : AccountLoadStatus()
}
