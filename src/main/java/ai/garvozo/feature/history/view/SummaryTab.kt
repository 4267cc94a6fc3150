/*
 * Builds the Summary tab's scrolling column from one SummaryDto. Free text written about the
 * session goes through processSpeakerText with speakerNames and the default-name format. Most
 * sections with no data are left out, but the three fact cards show — instead. Speaker shares come
 * from summary.speakerStats when present, else from the transcript once it has loaded. They are
 * remembered, so they are recomputed only when the stats, the transcript state or the names
 * change.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.documents.view.MarkdownViewer
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.ui.components.processSpeakerText
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.util.languageDisplayName
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.export_label_deadline
import garvozo.composeapp.generated.resources.export_label_owner
import garvozo.composeapp.generated.resources.history_detail_main_topics
import garvozo.composeapp.generated.resources.history_detail_summary
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.summary_field_blockers
import garvozo.composeapp.generated.resources.summary_field_key_topic
import garvozo.composeapp.generated.resources.summary_field_keywords_tagged
import garvozo.composeapp.generated.resources.summary_field_language
import garvozo.composeapp.generated.resources.summary_field_mentioned_people
import garvozo.composeapp.generated.resources.summary_field_sentiment
import garvozo.composeapp.generated.resources.summary_field_speaker_stats
import garvozo.composeapp.generated.resources.summary_field_type
import garvozo.composeapp.generated.resources.summary_header_action_items
import garvozo.composeapp.generated.resources.summary_header_decisions
import garvozo.composeapp.generated.resources.summary_header_follow_up
import garvozo.composeapp.generated.resources.user_name_fallback
import org.jetbrains.compose.resources.stringResource

/**
 * The Summary tab: the session's facts (language, type, sentiment), its summary with speaker tags
 * replaced by names, topics with who spoke to them, action items, decisions, follow-ups, tags and
 * each speaker's share (from speakerStats, else from the loaded transcript's talk time).
 */
@Composable
fun SummaryTab(summary: SummaryDto, speakerNames: Map<Int, String>, transcriptRes: Resource<List<TranscriptSegmentDto>>) {
    val defaultFmt = stringResource(Res.string.speaker_default_name)
    val micName = stringResource(Res.string.user_name_fallback)
    // The shared text mapper: the summary, topic descriptions, owners, tasks, decisions,
    // follow-ups, blockers and speaker-share labels all pass through it.
    val named = { text: String -> processSpeakerText(text, speakerNames, defaultFmt) }
    val shares = remember(summary.speakerStats, transcriptRes, speakerNames) {
        // A speaker's share is its talk time over all talk time, where a segment's talk time is
        // end minus start, or 0 when end is null; for example, speaker 0 with 30 s and speaker 1
        // with 10 s gives 0.75 and 0.25. If speakerStats is null and the transcript is Loading or
        // Error, shares is null and no stats card appears.
        summary.speakerStats ?: (transcriptRes as? Resource.Success)?.data?.let { segs ->
            val total = segs.sumOf { (it.endTimeMs ?: it.startTimeMs) - it.startTimeMs }.toFloat()
            // A zero total, from no segments or none with an end time, gives null instead of a
            // division by zero. Id -1 is the microphone user. An unnamed id is put into the
            // speaker_default_name format.
            if (total <= 0f) null else segs.groupBy { it.speakerId }.entries.associate { (id, s) ->
                (if (id == -1) micName else speakerNames[id] ?: defaultFmt.format(id)) to s.sumOf { (it.endTimeMs ?: it.startTimeMs) - it.startTimeMs } / total
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_m)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
            MetadataInfoCard(stringResource(Res.string.summary_field_language),
                (summary.detectedLanguages.firstOrNull() ?: summary.language)?.let { languageDisplayName(it) } ?: "—", Modifier.weight(1f))
            MetadataInfoCard(stringResource(Res.string.summary_field_type), summaryTypeDisplayName(summary.type), Modifier.weight(1f))
            MetadataInfoCard(stringResource(Res.string.summary_field_sentiment), summary.sentiment?.let { sentimentDisplayLabel(it) } ?: "—", Modifier.weight(1f))
        }
        summary.keyTopic?.takeIf { it.isNotBlank() }?.let { MetadataInfoCard(stringResource(Res.string.summary_field_key_topic), it, Modifier.fillMaxWidth()) }
        summary.summary?.takeIf { it.isNotBlank() }?.let {
            Heading(stringResource(Res.string.history_detail_summary))
            MarkdownViewer(markdown = named(it), modifier = Modifier.fillMaxWidth())
        }
        if (summary.topics.isNotEmpty()) {
            Heading(stringResource(Res.string.history_detail_main_topics))
            summary.topics.forEach { topic ->
                Text(topic.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (topic.description.isNotBlank()) Text(named(topic.description), style = MaterialTheme.typography.bodyMedium)
                // Each contributor comes from buildTopicContributors, fed the same naming inputs
                // as the rest of the tab, and prints as name: contribution.
                buildTopicContributors(topic.contributions, speakerNames, micName, defaultFmt).forEach { c ->
                    Text("${c.name}: ${c.contribution}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        if (summary.actionItems.isNotEmpty()) {
            Heading(stringResource(Res.string.summary_header_action_items))
            val owner = stringResource(Res.string.export_label_owner)
            val deadline = stringResource(Res.string.export_label_deadline)
            summary.actionItems.forEach { item ->
                val extra = listOfNotNull(item.owner?.let { "$owner: ${named(it)}" }, item.deadline?.let { "$deadline: $it" })
                Text("• ${named(item.task)}" + if (extra.isEmpty()) "" else " (${extra.joinToString(", ")})", style = MaterialTheme.typography.bodyMedium)
            }
        }
        Bullets(stringResource(Res.string.summary_header_decisions), summary.decisions.map(named))
        Bullets(stringResource(Res.string.summary_header_follow_up), summary.followUpQuestions.map(named))
        val chipColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f)
        val onChip = MaterialTheme.colorScheme.onSecondaryContainer
        // Tags and mentioned people are shown as stored; of the three chip lists, only blockers go
        // through the name mapper.
        if (summary.tags.isNotEmpty()) MetadataChipCard(stringResource(Res.string.summary_field_keywords_tagged), summary.tags, chipColor, onChip)
        if (summary.mentionedPeople.isNotEmpty()) MetadataChipCard(stringResource(Res.string.summary_field_mentioned_people), summary.mentionedPeople, chipColor, onChip)
        if (summary.blockers.isNotEmpty()) MetadataChipCard(stringResource(Res.string.summary_field_blockers), summary.blockers.map(named), chipColor, onChip)
        if (!shares.isNullOrEmpty()) {
            // Listed from largest share to smallest as whole percents, truncated rather than
            // rounded: 0.666 shows 66%, so the chips can add up to under 100.
            MetadataChipCard(stringResource(Res.string.summary_field_speaker_stats),
                shares.entries.sortedByDescending { it.value }.map { (who, f) -> "${named(who)} ${(f * 100).toInt()}%" }, chipColor, onChip)
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun Bullets(title: String, lines: List<String>) {
    // Returns before the heading, so an empty section leaves no stray title; this is why the
    // decisions and follow-up calls need no guard.
    if (lines.isEmpty()) return
    Heading(title)
    lines.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
}
