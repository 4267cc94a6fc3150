package ai.garvozo.update

import ai.garvozo.updates.LatestReleaseDto
import java.util.Locale

/**
 * Localized release notes from the generated `ai.garvozo.updates.LatestReleaseDto`, chosen by
 * the current default locale: Portuguese notes for `pt*` locales, English otherwise, each
 * falling back to the other language.
 */
internal fun localizedReleaseNotes(release: LatestReleaseDto): String? {
    // Tags like "pt-BR" become "pt-br"; any tag starting with "pt" counts as Portuguese.
    val isPortuguese = Locale.getDefault().toLanguageTag().lowercase().startsWith("pt")
    return if (isPortuguese) {
        release.releaseNotesPt ?: release.releaseNotesEn
    } else {
        release.releaseNotesEn ?: release.releaseNotesPt
    }
}
