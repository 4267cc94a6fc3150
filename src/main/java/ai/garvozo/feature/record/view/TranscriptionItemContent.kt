/*
 * Draws one transcript entry as an item of a lazy list, reading the entry by index from a list
 * fixed when the object is built. A thin bar in the speaker's colour runs down the left side,
 * beside a column that holds the speaker header and the highlighted transcript text. The edit
 * button only writes the speaker id, the speaker name and a dialog flag into three mutable states
 * the caller passes in, so showing the dialog is left to whatever code reads them.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.components.SpeakerOrUserAvatar
import ai.garvozo.ui.components.getSpeakerColor
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders one transcript entry of a lazy list: a speaker colour bar, the speaker header
 * with an edit button for known speakers, and the highlighted transcript text.
 */
class TranscriptionItemContent(
    private val items: List<TranscriptUiModel>,
    private val highlightRegex: Regex?,
    private val detectionPhrases: Set<String>,
    private val state: RecordState,
    private val editingSpeakerId: MutableState<Int?>,
    private val editingSpeakerName: MutableState<String>,
    private val showEditSpeakerDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws IndexOutOfBoundsException before
        // anything is drawn.
        val item = items[index]
        // The colour comes from the speaker id alone, so the side bar and the name text always
        // match for the same speaker.
        val speakerColor = getSpeakerColor(item.speakerId)

        // IntrinsicSize.Min gives the row a definite height, taken from its tallest child. Without
        // it the bar's fillMaxHeight would have no bound to fill inside a lazy list, where item
        // height is unbounded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The bar is 3dp wide with rounded ends, and it stretches to the height of the header
            // and text column beside it.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(4.dp))
                    .background(speakerColor)
            )
            Spacer(modifier = Modifier.width(Dimens.spacing_s_plus_extra))
            // weight(1f) gives this column all the width left after the bar and the spacer, so
            // long transcript text wraps instead of overflowing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SpeakerOrUserAvatar(
                        speakerId = item.speakerId,
                        speakerName = item.avatarName,
                        size = Dimens.size_l_plus
                    )
                    Spacer(modifier = Modifier.width(Dimens.spacing_s))
                    // fill = false lets the name take only the width it needs, up to the remaining
                    // space. The edit button then sits right after a short name, while a long name
                    // shrinks and ends with an ellipsis.
                    Column(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = item.displayName,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = speakerColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // A speakerId of -1 gets no edit button. The click lambda is remembered with
                    // item and state as keys, so it is rebuilt when either changes, although state
                    // is not read inside it.
                    if (item.speakerId != -1) {
                        // Opens the speaker edit dialog for this entry's speaker
                        val onEditClick: () -> Unit = remember(item, state) {
                            {
                                // The id and name are written before the flag is set, so code that
                                // reacts to showEditSpeakerDialog sees this entry's speaker.
                                editingSpeakerId.value = item.speakerId
                                editingSpeakerName.value = item.displayName
                                showEditSpeakerDialog.value = true
                            }
                        }
                        IconButton(
                            onClick = onEditClick,
                            modifier = Modifier
                                .size(Dimens.icon_size_large)
                                .padding(start = Dimens.spacing_xs)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Edit,
                                contentDescription = null,
                                modifier = Modifier.size(Dimens.icon_size_large),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(Dimens.spacing_s))

                // The highlighted text is rebuilt on every recomposition of this item, because it
                // is not remembered.
                val highlightedText = buildHighlightedText(item.text, highlightRegex, detectionPhrases)
                // The line height is 1.3 times the theme's bodyMedium value, so a 20.sp line
                // height becomes 26.sp.
                Text(
                    text = highlightedText,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.3
                )
            }
        }
    }
}
