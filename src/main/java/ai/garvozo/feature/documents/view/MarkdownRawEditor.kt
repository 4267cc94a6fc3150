/*
 * Renders a two-pane Markdown editor: on the left a formatting toolbar above a monospace text
 * field, on the right a preview of the text. The caller owns the TextFieldValue, and every edit,
 * whether typed or from a toolbar button, goes out through onTextFieldValueChange and comes back
 * as the next value. The toolbar buttons never edit text themselves. They pass the current value
 * to one of two pure helpers: one wraps or unwraps the selection in paired syntax, and the other
 * toggles a prefix on the cursor's line. Each helper returns a fresh TextFieldValue with both text
 * and selection recomputed. The preview reads a separate copy of the text that only catches up
 * after typing pauses for 300 ms.
 */
package ai.garvozo.feature.documents.view

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Title
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.editor_action_bold
import garvozo.composeapp.generated.resources.editor_action_code
import garvozo.composeapp.generated.resources.editor_action_heading
import garvozo.composeapp.generated.resources.editor_action_italic
import garvozo.composeapp.generated.resources.editor_action_list
import garvozo.composeapp.generated.resources.editor_action_ordered_list
import org.jetbrains.compose.resources.stringResource

/**
 * MarkdownRawEditor
 *
 * Markdown editor layout featuring:
 * 1. A quick-action Markdown toolbar mapping raw syntax formatting helpers.
 * 2. A debounced double-pane layout (Edit on left, Preview on right).
 */
@Composable
fun MarkdownRawEditor(
    textFieldValue: TextFieldValue,
    onTextFieldValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier
) {
    // 1. Debounce preview text state
    // previewContent only follows textFieldValue 300ms after the text stops changing.
    var previewContent by remember {
        // Seeded with the text from the first composition only; after that, the effect below is
        // its only writer, so the preview never reads textFieldValue directly.
        androidx.compose.runtime.mutableStateOf(textFieldValue.text)
    }

    // Debounce effect: launched whenever textFieldValue.text changes
    LaunchedEffect(textFieldValue.text) {
        // Each change of the key text cancels the running coroutine and starts a new one, so the
        // wait restarts on every keystroke. Typing "a", "b", "c" in quick succession writes "abc"
        // to the preview once, 300 ms after the last key. The effect also runs on first
        // composition and writes back the seeded text.
        kotlinx.coroutines.delay(300L)
        previewContent = textFieldValue.text
    }

    // Both panes are given weight 1f, so they split the Row's width evenly whatever their content.
    Row(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // ── Left Pane: Edit Mode ──────────────────────────────────────────
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Markdown Quick Toolbar
            MarkdownToolbar(
                textFieldValue = textFieldValue,
                onTextFieldValueChange = onTextFieldValueChange
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // Monospace input editor
            OutlinedTextField(
                value = textFieldValue,
                onValueChange = onTextFieldValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = FontFamily.Monospace
                ),
                placeholder = {
                    androidx.compose.material3.Text(
                        text = "# Start writing your document here...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    cursorColor = MaterialTheme.colorScheme.primary
                )
            )
        }

        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            color = MaterialTheme.colorScheme.outlineVariant
        )

        // ── Right Pane: Preview Mode ──────────────────────────────────────
        MarkdownViewer(
            markdown = previewContent,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Dimens.spacing_m)
        )
    }
}

/**
 * Each button's onClick uses the textFieldValue from this composition, so a click always
 * transforms the value the caller most recently passed in.
 */
@Composable
private fun MarkdownToolbar(
    textFieldValue: TextFieldValue,
    onTextFieldValueChange: (TextFieldValue) -> Unit
) {
    // Remembered so the scroll offset survives recomposition when the six buttons are wider than
    // the pane and the row scrolls horizontally.
    val scrollState = rememberScrollState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                shape = RoundedCornerShape(
                    topStart = Dimens.corner_radius_small,
                    topEnd = Dimens.corner_radius_small
                )
            )
            .horizontalScroll(scrollState)
            .padding(Dimens.spacing_xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Bold
        ToolbarActionButton(
            icon = Icons.Filled.FormatBold,
            contentDescription = stringResource(Res.string.editor_action_bold),
            onClick = {
                onTextFieldValueChange(insertWrapSyntax(textFieldValue, "**"))
            }
        )

        // 2. Italic
        ToolbarActionButton(
            icon = Icons.Filled.FormatItalic,
            contentDescription = stringResource(Res.string.editor_action_italic),
            onClick = {
                onTextFieldValueChange(insertWrapSyntax(textFieldValue, "*"))
            }
        )

        // 3. H3 Heading
        ToolbarActionButton(
            icon = Icons.Filled.Title,
            contentDescription = stringResource(Res.string.editor_action_heading),
            onClick = {
                onTextFieldValueChange(insertLinePrefix(textFieldValue, "### "))
            }
        )

        // Separates the wrap-style and heading actions from the list prefixes; the second divider
        // below sets the code action apart in the same way.
        VerticalDivider(
            modifier = Modifier
                .height(Dimens.spacing_l)
                .padding(horizontal = Dimens.spacing_s)
        )

        // 4. Unordered list
        ToolbarActionButton(
            icon = Icons.AutoMirrored.Filled.FormatListBulleted,
            contentDescription = stringResource(Res.string.editor_action_list),
            onClick = {
                onTextFieldValueChange(insertLinePrefix(textFieldValue, "- "))
            }
        )

        // 5. Ordered list
        ToolbarActionButton(
            icon = Icons.Filled.FormatListNumbered,
            contentDescription = stringResource(Res.string.editor_action_ordered_list),
            onClick = {
                onTextFieldValueChange(insertLinePrefix(textFieldValue, "1. "))
            }
        )

        VerticalDivider(
            modifier = Modifier
                .height(Dimens.spacing_l)
                .padding(horizontal = Dimens.spacing_s)
        )

        // 6. Inline code
        ToolbarActionButton(
            icon = Icons.Filled.Code,
            contentDescription = stringResource(Res.string.editor_action_code),
            onClick = {
                onTextFieldValueChange(insertWrapSyntax(textFieldValue, "`"))
            }
        )
    }
}

/**
 * Square icon button that is marked unfocusable, so tapping it does not take focus away from the
 * text field whose selection the helpers act on.
 */
@Composable
private fun ToolbarActionButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit
) {
    // The focus lambda passed to focusProperties is wrapped in remember so each recomposition
    // reuses the same instance instead of allocating a new one.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(Dimens.segmented_button_height)
            .focusProperties(remember<FocusProperties.() -> Unit> { { canFocus = false } }),
        colors = androidx.compose.material3.IconButtonDefaults.iconButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription
        )
    }
}

/**
 * Design-time preview of a single button in the app theme, with a no-op click handler.
 */
@Preview
@Composable
private fun ToolbarActionButtonPreview() {
    GarvozoTheme {
        ToolbarActionButton(
            icon = Icons.Filled.FormatBold,
            contentDescription = "Bold",
            onClick = {}
        )
    }
}

/**
 * Wrap syntax helper:
 * - Active selection: if already wrapped by syntax (inside or just outside the selection), strip it;
 *   else insert around selection.
 * - Collapsed cursor: insert tags and place cursor inside.
 */
fun insertWrapSyntax(value: TextFieldValue, syntax: String): TextFieldValue {
    val text = value.text
    val selection = value.selection
    // min and max normalise a backward selection, so start is never greater than end, whichever
    // direction the user dragged.
    val start = selection.min
    val end = selection.max
    val syntaxLen = syntax.length

    // Collapsed cursor: text "ab", cursor 1, syntax "**" gives "a****b" with the cursor at 3,
    // between the two pairs.
    if (selection.collapsed) {
        val newText = text.substring(0, start) + syntax + syntax + text.substring(start)
        return TextFieldValue(
            text = newText,
            selection = TextRange(start + syntaxLen)
        )
    } else {
        val selectedText = text.substring(start, end)
        
        // Check if selection includes the syntax tags
        if (selectedText.length >= syntaxLen * 2 && 
            selectedText.startsWith(syntax) && 
            selectedText.endsWith(syntax)) {
            // The length check above keeps this substring's range valid. Selecting "*" with syntax
            // "*" starts and ends with the syntax but is shorter than 2, so it falls through here
            // instead of throwing.
            val innerText = selectedText.substring(syntaxLen, selectedText.length - syntaxLen)
            val newText = text.substring(0, start) + innerText + text.substring(end)
            // Selected tags are stripped and the inner text stays selected. For example, "x
            // **bold** y" with 2..10 selected becomes "x bold y" with 2..6 selected.
            return TextFieldValue(
                text = newText,
                selection = TextRange(start, start + innerText.length)
            )
        }
        
        // Check if the syntax tags are just outside the selection
        val hasPrefixOutside = start >= syntaxLen && 
            text.regionMatches(start - syntaxLen, syntax, 0, syntaxLen)
        val hasSuffixOutside = end + syntaxLen <= text.length && 
            text.regionMatches(end, syntax, 0, syntaxLen)

        // Tags are stripped only when they sit on both sides of the selection. For example,
        // "**bold**" with 2..6 selected becomes "bold" with 0..4 selected, and the selection
        // shifts left by one syntax length.
        if (hasPrefixOutside && hasSuffixOutside) {
            val newText = text.substring(0, start - syntaxLen) + selectedText + text.substring(end + syntaxLen)
            return TextFieldValue(
                text = newText,
                selection = TextRange(start - syntaxLen, end - syntaxLen)
            )
        }

        // Normal case: insert tags around selection
        val newText = text.substring(0, start) + syntax + selectedText + syntax + text.substring(end)
        // The cursor lands just before the closing tag. For example, "a bold b" with 2..6 selected
        // and syntax "*" becomes "a *bold* b" with the cursor at 2 + 1 + 4 = 7.
        val newCursorEnd = start + syntaxLen + selectedText.length
        return TextFieldValue(
            text = newText,
            selection = TextRange(newCursorEnd)
        )
    }
}

/**
 * Line prefix helper:
 * - Checks line where the cursor is placed and prepends/strips line-start syntax (e.g. '### ', '- ', '1. ').
 */
fun insertLinePrefix(value: TextFieldValue, prefix: String): TextFieldValue {
    val text = value.text
    // Only the selection's start is used, so a selection spanning several lines still prefixes or
    // strips just the line containing that start.
    val cursorPos = value.selection.start

    // Find which line the cursor is in
    // Locate index of the preceding newline
    val firstCharOfLine = if (cursorPos == 0) 0 else text.lastIndexOf('\n', (cursorPos - 1).coerceAtLeast(0)) + 1
    // The search starts one character before the cursor, so a cursor right after a newline still
    // belongs to the new line. With "one\ntwo" and the cursor at 5, the last newline at or before
    // 4 is index 3, so the line starts at 4. With no newline, -1 + 1 gives 0. lineText runs to the
    // end of the whole text, but only its start is tested.
    val lineText = text.substring(firstCharOfLine)

    // The same prefix toggles: pressing "- " twice on a line restores it.
    return if (lineText.startsWith(prefix)) {
        // Strip prefix
        val newText = text.removeRange(firstCharOfLine, firstCharOfLine + prefix.length)
        // The cursor moves back by the prefix length but never before the line start. In "one\n-
        // two" with the cursor at 5, inside the prefix, 5 - 2 = 3 is raised to 4.
        TextFieldValue(
            text = newText,
            selection = TextRange((cursorPos - prefix.length).coerceAtLeast(firstCharOfLine))
        )
    } else {
        // Prepend prefix
        val newText = text.substring(0, firstCharOfLine) + prefix + text.substring(firstCharOfLine)
        // The cursor keeps its place relative to the text. "one\ntwo" with the cursor at 5 becomes
        // "one\n- two" with the cursor at 7.
        TextFieldValue(
            text = newText,
            selection = TextRange(cursorPos + prefix.length)
        )
    }
}
