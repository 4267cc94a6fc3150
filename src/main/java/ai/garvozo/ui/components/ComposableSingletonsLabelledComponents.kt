/*
 * Holds two fixed composable lambdas that render LabelledDropdown in a padded 320 dp box, one
 * listing models and one listing languages, both with selection handlers that do nothing.
 */
package ai.garvozo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$LabelledComponentsKt` {
    /**
     * The identity optionLabel shows each option as its raw string, and the selected value is the
     * first option.
     */
    val modelDropdownPreview: @Composable () -> Unit  = { Box(modifier = Modifier.padding(16.dp).width(320.dp)) { LabelledDropdown(label = "Modelo", options = listOf("gemini-2.5-flash", "gemini-2.5-pro", "gemini-2.0-flash"), selected = "gemini-2.5-flash", onSelect = { }, optionLabel = { it }) } }

    /**
     * Same layout as above, except filterable is passed as false.
     */
    val languageDropdownPreview: @Composable () -> Unit  = { Box(modifier = Modifier.padding(16.dp).width(320.dp)) { LabelledDropdown(label = "Idioma", options = listOf("pt-BR", "en"), selected = "pt-BR", onSelect = { }, optionLabel = { it }, filterable = false) } }
}
