/*
 * Renders TranscriptionDetailsContent once from a hand-built RecordState and checks only the
 * visible text and one callback. Two consecutive segments of speaker 0 appear as one joined line,
 * and the rename map shows as "Ana (Speaker 0)". Two detections that differ only in case count as
 * a single chip showing 2. "[Speaker 0]" in a partial summary is replaced by the override name,
 * and the summary's 0 to 65_000 span is shown as minutes and seconds. A click on the interval
 * label is forwarded to onTogglePartialSummaries.
 */
package ai.garvozo.record

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.record.view.TranscriptionDetailsContent
import ai.garvozo.feature.record.viewmodel.Detection
import ai.garvozo.feature.record.viewmodel.RecordState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TranscriptionDetailsContentTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the live window groups the transcript by speaker, counts keyword hits and shows the live context with renamed speakers`() = runComposeUiTest {
        // Records every Boolean the toggle callback receives, so the click below can be checked by
        // value and by count.
        val toggles = mutableListOf<Boolean>()
        // partialIntervalSeconds of 120 is what yields the "Update every 2 min" label that is
        // clicked at the end.
        val state = RecordState(
            isRecording = true,
            transcripts = listOf(
                TranscriptSegmentDto(0, "we should look at the budget", 0, 2_000),
                TranscriptSegmentDto(0, "before friday", 2_000, 3_000),
                TranscriptSegmentDto(1, "the budget is fine", 3_000, 5_000),
            ),
            detections = listOf(Detection("budget", "look at the budget", 0), Detection("Budget", "the budget is fine", 1)),
            speakerOverrides = mapOf(0 to "Ana"),
            partialSummaries = listOf(PartialSummaryDto("p1", 0, 65_000, "[Speaker 0] asked about money.", "money")),
            partialIntervalSeconds = 120,
        )
        setContent { TranscriptionDetailsContent(state = state, onSpeakerRename = { _, _ -> }, onTogglePartialSummaries = { toggles += it }) }

        onNodeWithText("Ana (Speaker 0)").assertExists()
        onNodeWithText("we should look at the budget before friday").assertExists()
        onNodeWithText("Speaker 1").assertExists()
        onNodeWithText("2").assertExists() // one chip: "budget" found twice, whatever the case
        // The summary's "[Speaker 0]" tag is swapped for the override name from speakerOverrides.
        onNodeWithText("Ana asked about money.").assertExists()
        // The partial summary runs from 0 to 65_000, which is 65 seconds, so it is expected as
        // 00:00 – 01:05.
        onNodeWithText("00:00 – 01:05").assertExists()
        onNodeWithText("Update every 2 min").performClick()
        // One click must give exactly one callback, with the value true.
        assertEquals(listOf(true), toggles)
    }
}
