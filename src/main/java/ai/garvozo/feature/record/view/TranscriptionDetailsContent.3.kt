package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import ai.garvozo.ui.theme.PrimaryAccent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.comparisons.compareBy
import kotlin.text.Regex
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.live_context_update_now
import garvozo.composeapp.generated.resources.live_context_update_now_cooldown
import garvozo.composeapp.generated.resources.live_context_updating
import garvozo.composeapp.generated.resources.speaker_edit_cancel
import garvozo.composeapp.generated.resources.speaker_edit_label
import garvozo.composeapp.generated.resources.speaker_edit_save
import garvozo.composeapp.generated.resources.speaker_edit_title
import org.jetbrains.compose.resources.stringResource

/** Replace `[SPEAKER_N]` tags with the override name or the default format. */
internal fun replaceSpeakerTags(
    input: String,
    overrides: Map<Int, String>,
    defaultFmt: String,
): String =
    Regex("\\[(SPEAKER|Speaker)[_:\\s]+(\\d+)\\]").replace(input) { match ->
        val id = match.groupValues[2].toInt()
        // A blank or whitespace-only override counts as absent, so the speaker falls back to
        // defaultFmt formatted with the parsed number.
        overrides[id]?.takeIf { it.isNotBlank() } ?: defaultFmt.format(id)
    }

/** Bg + text for detection phrases — distinct from the primary-colored keywords. */
private val PhraseHighlightBg: Color = PrimaryAccent.copy(alpha = 0.08f)
private val PhraseHighlightFg: Color = PrimaryAccent.copy(alpha = 0.6f)

/** Styles each character as keyword match, detection phrase (case-insensitive) or plain text. */
internal fun buildHighlightedText(
    text: String,
    keywordRegex: Regex?,
    detectionPhrases: Set<String> = emptySet(),
): AnnotatedString {
    if (keywordRegex == null && detectionPhrases.isEmpty()) {
        return buildAnnotatedString { append(text) }
    }

    data class Highlight(val start: Int, val end: Int, val isKeyword: Boolean)

    val highlights = mutableListOf<Highlight>()
    for (phrase in detectionPhrases) {
        var searchFrom = 0
        val phraseLower = phrase.lowercase()
        val textLower = text.lowercase()
        // An empty phrase would match at every position forever.
        if (phraseLower.isEmpty()) continue
        while (true) {
            val idx = textLower.indexOf(phraseLower, searchFrom)
            if (idx == -1) break
            // End is exclusive, to match the check in the styling loop below.
            highlights.add(Highlight(idx, idx + phrase.length, false))
            // Advancing by one rather than by the phrase length keeps overlapping hits. For
            // example, "aa" in "aaa" matches at 0 and 1, shading 0..3.
            searchFrom = idx + 1
        }
    }
    // Regex ranges are inclusive, so adding one to last gives an exclusive end. An empty match
    // ends up with end == start and styles nothing.
    keywordRegex?.findAll(text)?.forEach { match ->
        highlights.add(Highlight(match.range.first, match.range.last + 1, true))
    }
    // Neither phrases nor keywords matched, so the plain string is returned.
    if (highlights.isEmpty()) {
        return buildAnnotatedString { append(text) }
    }

    val sorted = highlights.sortedWith(compareBy({ it.start }, { it.end }))
    return buildAnnotatedString {
        // Every character is appended on its own, so a highlighted run becomes one span per
        // character. Each character is checked against every highlight, so the cost grows with
        // text length times match count.
        for (i in 0 until text.length) {
            // A character inside both a keyword match and a detection phrase takes the keyword
            // style, so keywords always win on overlap.
            val isKeyword = sorted.any { it.isKeyword && i >= it.start && i < it.end }
            val isPhrase = sorted.any { !it.isKeyword && i >= it.start && i < it.end }
            if (isKeyword) {
                withStyle(
                    SpanStyle(
                        color = PrimaryAccent,
                        background = PrimaryAccent.copy(alpha = 0.15f),
                    ),
                ) {
                    append(text[i])
                }
            } else if (isPhrase) {
                withStyle(SpanStyle(color = PhraseHighlightFg, background = PhraseHighlightBg)) {
                    append(text[i])
                }
            } else {
                append(text[i])
            }
        }
    }
}

/**
 * Formats as mm:ss with truncating division and no hour field. For example, 65_999 gives "01:05"
 * and 3_600_000 gives "60:00".
 */
internal fun formatTimeRange(startMs: Long, endMs: Long): String {
    fun fmt(ms: Long): String {
        val totalSec = ms / 1000
        val minutes = totalSec / 60
        val seconds = totalSec % 60
        return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    }
    return "${fmt(startMs)} – ${fmt(endMs)}"
}

@Composable
internal fun EditSpeakerNameDialog(
    initialName: String,
    speakerId: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so a later change to initialName does not reset text the user is
    // already editing.
    var name by remember { mutableStateOf(initialName) }
    // Save passes the text exactly as typed, so a blank name can reach onConfirm.
    // replaceSpeakerTags then shows the default label for it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) {
                Text(text = stringResource(Res.string.speaker_edit_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(Res.string.speaker_edit_cancel))
            }
        },
        title = @Composable {
            Text(
                text = stringResource(Res.string.speaker_edit_title),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(text = stringResource(Res.string.speaker_edit_label, speakerId)) },
                singleLine = true,
            )
        },
    )
}

@Preview
@Composable
private fun EditSpeakerNameDialogPreview() {
    GarvozoTheme {
        Surface {
            EditSpeakerNameDialog(
                initialName = "Speaker 1",
                speakerId = 1,
                onDismiss = {},
                onConfirm = {},
            )
        }
    }
}

@Composable
private fun RowScope.LiveContextControlsButton(
    state: RecordState,
    cooldownRemainingSec: Int,
    partialCost: Int,
) {
    // While a partial is generating, the spinner and "updating" text replace the icon and label.
    if (state.isGeneratingPartial) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(Dimens.spacing_s))
        Text(text = stringResource(Res.string.live_context_updating))
    } else {
        // The icon has no content description because the text label beside it already names the
        // action.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(Dimens.spacing_s))
        // A remaining cooldown is shown instead of the cost. The cost label appears only once the
        // cooldown reaches zero.
        val label =
            if (cooldownRemainingSec > 0) {
                stringResource(Res.string.live_context_update_now_cooldown, cooldownRemainingSec)
            } else {
                stringResource(Res.string.live_context_update_now, partialCost)
            }
        Text(text = label)
    }
}
