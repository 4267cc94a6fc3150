package ai.garvozo.feature.record.viewmodel

import ai.garvozo.TranscriptSegmentDto

/**
 * Maintains the live-recording transcript display list from incremental push events.
 *
 * Each `onEvent(segments, isFinal)` call is a delta, not the full state:
 *
 *  * `isFinal=true`  — committed segments. Append them to the canonical list.
 *  * `isFinal=false` — interim segments. Each new interim event replaces the
 *    previous one for that speaker instead of being appended.
 *
 * Interim events update an in-progress map keyed by speaker id, finals are
 * appended to a separate list. The display list is finals followed by the
 * interims ordered by speaker id.
 *
 * The buffered [pendingForPartial] list is independent: it accumulates only final
 * segments for the partial-summary path and is bounded by `partialSafetyCap`,
 * while the display list uses `displayCap`.
 */
class LiveTranscriptAccumulator(
    private val displayCap: Int,
    private val partialSafetyCap: Int,
) {
    private val finalSegments = ArrayDeque<TranscriptSegmentDto>()
    private val inProgressBySpeaker = LinkedHashMap<Int, TranscriptSegmentDto>()
    private val pendingForPartial = ArrayDeque<TranscriptSegmentDto>()

    /**
     * Consume one push event. Returns `true` if the display may have changed
     * (caller should re-render). Always a no-op for empty input.
     */
    fun onEvent(segments: List<TranscriptSegmentDto>, isFinal: Boolean): Boolean {
        // An empty final batch returns here too, so it never clears the in-progress interims.
        if (segments.isEmpty()) return false
        if (isFinal) {
            var changed = false
            for (seg in segments) {
                // Skip a segment matching the last committed one on
                // (speakerId, startTimeMs, text).
                val last = finalSegments.lastOrNull()
                // Only the last committed segment is compared, so an older repeat is appended
                // again; earlier segments of the same batch count as committed.
                val isDupe = last != null &&
                    last.speakerId == seg.speakerId &&
                    last.startTimeMs == seg.startTimeMs &&
                    last.text == seg.text
                if (isDupe) continue
                finalSegments.addLast(seg)
                // Receives the same deduplicated finals but is trimmed by its own cap, so it may
                // keep segments the display has already dropped.
                pendingForPartial.addLast(seg)
                changed = true
            }
            // Display cap: keep only the newest finals.
            while (finalSegments.size > displayCap) {
                finalSegments.removeFirst()
                changed = true
            }
            // Safety cap on the partial-summary buffer in case it isn't drained.
            while (pendingForPartial.size > partialSafetyCap) {
                // Segments dropped here never reach the partial summary; changed stays false
                // because the display is unaffected.
                pendingForPartial.removeFirst()
            }
            // A final batch closes every in-progress interim, so no stale
            // interim row is shown next to the just-committed final.
            if (inProgressBySpeaker.isNotEmpty()) {
                inProgressBySpeaker.clear()
                changed = true
            }
            return changed
        } else {
            // Replace in-progress per speaker — the latest interim event for a
            // speaker supersedes the previous one.
            for (seg in segments) {
                // Within one batch the last segment per speaker wins; true is returned even if
                // nothing differs.
                inProgressBySpeaker[seg.speakerId] = seg
            }
            return true
        }
    }

    /**
     * What the UI should show. Finals in committed order, then active interims
     * sorted by speaker for deterministic ordering across pumps.
     */
    fun displaySegments(): List<TranscriptSegmentDto> {
        val display = ArrayList<TranscriptSegmentDto>(
            finalSegments.size + inProgressBySpeaker.size,
        )
        display.addAll(finalSegments)
        // Sorted by speaker id ascending, so ids 2 and 0 show as 0 then 2.
        for (entry in inProgressBySpeaker.toSortedMap().entries) {
            display.add(entry.value)
        }
        // Over the display cap, trim from the front so the tail stays visible.
        return if (display.size > displayCap) display.takeLast(displayCap) else display
    }

    /**
     * Returns and clears the final segments buffered for the partial-summary
     * prompt. Interims are never included.
     */
    fun drainPendingForPartial(): List<TranscriptSegmentDto> {
        if (pendingForPartial.isEmpty()) return emptyList()
        // Copied before clearing, so the returned list keeps its contents.
        val snapshot = pendingForPartial.toList()
        pendingForPartial.clear()
        return snapshot
    }

    fun reset() {
        finalSegments.clear()
        inProgressBySpeaker.clear()
        pendingForPartial.clear()
    }

    /** Diagnostic accessors. */
    internal fun finalSegmentCount(): Int = finalSegments.size
    internal fun pendingForPartialCount(): Int = pendingForPartial.size
    internal fun interimCount(): Int = inProgressBySpeaker.size
}
