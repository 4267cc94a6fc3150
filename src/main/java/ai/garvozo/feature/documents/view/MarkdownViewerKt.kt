/*
 * Renders a markdown string with the mikepenz Markdown composable, taking the text, code
 * background and divider colours from the current MaterialTheme colour scheme.
 */
package ai.garvozo.feature.documents.view

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mikepenz.markdown.compose.MarkdownSuccess
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography

@Composable
fun MarkdownViewer(
    markdown: String,
    modifier: Modifier = Modifier,
) {
    // The colours are read from MaterialTheme during composition, so the view follows theme
    // changes. The success slot passes the parsed state, the components and the library-supplied
    // modifier unchanged to MarkdownSuccess.
    Markdown(
        content = markdown,
        modifier = modifier,
        colors = markdownColor(
            text = MaterialTheme.colorScheme.onSurface,
            codeBackground = MaterialTheme.colorScheme.surfaceVariant,
            inlineCodeBackground = MaterialTheme.colorScheme.surfaceVariant,
            dividerColor = MaterialTheme.colorScheme.outlineVariant,
        ),
        typography = markdownTypography(),
        success = { state, components, successModifier ->
            MarkdownSuccess(state = state, components = components, modifier = successModifier)
        },
    )
}
