package ai.garvozo.net

import ai.garvozo.config.AppConfig

object ApiEndpoints {
    /** Base URL of the backend, without a trailing slash. */
    val http: String get() = AppConfig.apiUrl
}
