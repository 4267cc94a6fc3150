package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.concurrent.TimeUnit
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.dialog_edit_speaker_dismiss
import garvozo.composeapp.generated.resources.dialog_edit_speaker_instruction_fmt
import garvozo.composeapp.generated.resources.dialog_edit_speaker_ok
import org.jetbrains.compose.resources.stringResource
import kotlin.text.MatchResult

private const val MAX_SPEAKER_NAME_LENGTH = 32

// Replaces a matched speaker tag with its override name, or the default format applied to the id;
// a tag whose id group is not a number is kept unchanged.
private fun replaceSpeakerTagsMatch(
    overrides: Map<Int, String>, defaultFmt: String, match: MatchResult,
): CharSequence =
    match.groupValues[2].toIntOrNull()?.let { id ->
        overrides[id] ?: defaultFmt.format(id)
    } ?: match.value

// Orders highlights by start offset; at the same offset keywords come first.
private val highlightOrder: Comparator<Highlight> =
    compareBy<Highlight>({ it.start }, { if (it.isKeyword) 0 else 1 })

// Formats a millisecond time point as "h:mmh" when it reaches an hour, otherwise as "mmm".
private fun formatTimeRangeFmt(ms: Long): String {
    // Minutes are taken modulo 60 so the hours already counted are not repeated, and seconds are
    // dropped: 5,400,000 ms gives 1 hour and 30 minutes, so "1:30h"; 90,000 ms gives "01m".
    val hourMinute =
        TimeUnit.MILLISECONDS.toHours(ms) to (TimeUnit.MILLISECONDS.toMinutes(ms) % 60)
    // toHours truncates, so anything under 3,600,000 ms, even 59:59, stays in the minutes-only
    // form.
    return when {
        hourMinute.first > 0L -> "%d:%02dh".format(hourMinute.first, hourMinute.second)
        else -> "%02dm".format(hourMinute.second)
    }
}

/**
 * The name is read when the button is clicked, so the latest edit in the field is confirmed.
 */
@Composable
private fun editSpeakerNameConfirmButton(onConfirm: (String) -> Unit, name: MutableState<String>) =
    TextButton(onClick = { onConfirm(name.value) }) { Text(stringResource(Res.string.dialog_edit_speaker_ok)) }

@Composable
private fun editSpeakerNameDismissButton(onDismiss: () -> Unit) =
    TextButton(onClick = onDismiss) { Text(stringResource(Res.string.dialog_edit_speaker_dismiss)) }

@Composable
private fun editSpeakerNameDialogContent(speakerId: Int, name: MutableState<String>) =
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(Res.string.dialog_edit_speaker_instruction_fmt).format(speakerId))
        Spacer(Modifier.height(Dimens.spacing_s))
        // Longer input, typed or pasted, is cut to MAX_SPEAKER_NAME_LENGTH characters, not
        // rejected.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(MAX_SPEAKER_NAME_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
