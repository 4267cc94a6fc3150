/*
 * The dropdown keeps its own open flag and filter text, while the caller owns the selection
 * through selected and onSelect. Typing sets the query and opens the menu. The option list is
 * filtered again on each recomposition, and a click closes the menu and reports the option.
 */
package ai.garvozo.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A labelled field that opens a menu of options. When filterable, typing in the open field
 * narrows the menu to the options whose label contains the text; the field shows the selection
 * again once the menu closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> LabelledDropdown(
    label: String,
    options: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    optionLabel: (T) -> String,
    filterable: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    // The query is cleared on every open and close, so each opening starts with the full list.
    var query by remember { mutableStateOf("") }
    val selectedText = selected?.let(optionLabel).orEmpty()
    // A non-filterable dropdown never filters, even when open, and its field is read-only.
    val filtering = filterable && expanded
    // Example: with the options Portuguese and English and the query "ng", only English stays. An
    // empty query keeps every option, since any label contains "".
    val shownOptions = if (filtering) options.filter { optionLabel(it).contains(query, ignoreCase = true) } else options

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {
            expanded = it
            query = ""
        }
    ) {
        // While filtering, the field holds the query, and the placeholder shows the current
        // selection until something is typed.
        OutlinedTextField(
            value = if (filtering) query else selectedText,
            onValueChange = {
                query = it
                expanded = true
            },
            readOnly = !filterable,
            singleLine = true,
            label = { Text(label) },
            placeholder = { Text(selectedText) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(
                    if (filterable) ExposedDropdownMenuAnchorType.PrimaryEditable
                    else ExposedDropdownMenuAnchorType.PrimaryNotEditable
                )
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // When nothing matches, the menu opens with no items.
            shownOptions.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}
