package ai.garvozo.util

import java.util.Locale

/**
 * Converts an ISO 639-1 (or BCP 47) language code into a human-friendly label
 * localized to the user's system locale.
 *
 * Examples (host locale = en-US): `pt-BR` -> `Portuguese (Brazil)`, `en-US` -> `English (United States)`.
 * When no practical language is known for the code, returns the input unchanged so callers can decide
 * whether to fall back to a generic label like "Detected language".
 */
fun languageDisplayName(code: String): String {
    // Blank input is returned as given, whitespace included.
    if (code.isBlank()) return code
    return try {
        // forLanguageTag drops ill-formed parts rather than throwing; the catch is a last resort.
        val locale = Locale.forLanguageTag(code)
        val host = Locale.getDefault()
        // Language-only display in the host locale, e.g. "Portuguese"
        val language = locale.getDisplayLanguage(host).replaceFirstChar {
            // Some locales give lowercase language names, so the first letter is title-cased in
            // the host locale.
            if (it.isLowerCase()) it.titlecase(host) else it.toString()
        }
        // Region in the host locale, e.g. "Brazil" (empty when code has no country, like `pt`)
        val region = locale.getDisplayCountry(host)
        when {
            // No known language name for the code — surface the raw code.
            language.isBlank() || locale.getDisplayLanguage(host) == locale.language -> code
            region.isNotBlank() -> "$language ($region)"
            else -> language
        }
    } catch (_: Exception) {
        // Any failure yields the raw code, matching the unknown-language case.
        code
    }
}
