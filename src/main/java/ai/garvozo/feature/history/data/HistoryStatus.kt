/*
 * Defines the fixed set of states a history entry can be in. Each state pairs its stored string
 * with a label string resource, a Material icon and two flags, canDelete and isFinal. A raw string
 * becomes a status through from, and the label, icon and flags are then read from the constant.
 * The lookup never fails: anything it cannot match, null included, becomes ERROR, so no separate
 * unknown case exists.
 */
package ai.garvozo.feature.history.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Pending
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.ui.graphics.vector.ImageVector

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_status_completed
import garvozo.composeapp.generated.resources.history_status_diarizing_local
import garvozo.composeapp.generated.resources.history_status_error
import garvozo.composeapp.generated.resources.history_status_generating_summary
import garvozo.composeapp.generated.resources.history_status_open
import garvozo.composeapp.generated.resources.history_status_processing
import garvozo.composeapp.generated.resources.history_status_queued
import garvozo.composeapp.generated.resources.history_status_recording
import garvozo.composeapp.generated.resources.history_status_retrying
import garvozo.composeapp.generated.resources.history_status_retryable_error
import garvozo.composeapp.generated.resources.history_status_summary_failed
import garvozo.composeapp.generated.resources.history_status_transcribing_cloud
import garvozo.composeapp.generated.resources.history_status_transcribing_local
import garvozo.composeapp.generated.resources.history_status_uploading_audio
import garvozo.composeapp.generated.resources.history_status_uploading_transcript

import org.jetbrains.compose.resources.StringResource

/**
 * value is the key that from matches against, and it equals each constant's name exactly. isFinal
 * defaults to false, so only entries that pass it explicitly count as final, and those are
 * COMPLETED and ERROR.
 */
enum class HistoryStatus(
    val value: String,
    val labelRes: StringResource,
    val icon: ImageVector,
    val canDelete: Boolean,
    val isFinal: Boolean = false,
) {
    OPEN("OPEN", Res.string.history_status_open, Icons.Default.Call, canDelete = false),
    RECORDING("RECORDING", Res.string.history_status_recording, Icons.Default.RadioButtonChecked, canDelete = false),
    PROCESSING("PROCESSING", Res.string.history_status_processing, Icons.Default.Sync, canDelete = false),
    /**
     * TRANSCRIBING_LOCAL, DIARIZING_LOCAL and UPLOADING_TRANSCRIPT allow deletion, while the
     * neighbouring UPLOADING_AUDIO and TRANSCRIBING_CLOUD do not, so canDelete cannot be inferred
     * from an entry's position in the list.
     */
    TRANSCRIBING_LOCAL("TRANSCRIBING_LOCAL", Res.string.history_status_transcribing_local, Icons.Default.AudioFile, canDelete = true),
    DIARIZING_LOCAL("DIARIZING_LOCAL", Res.string.history_status_diarizing_local, Icons.Default.Groups, canDelete = true),
    UPLOADING_TRANSCRIPT("UPLOADING_TRANSCRIPT", Res.string.history_status_uploading_transcript, Icons.Default.CloudUpload, canDelete = true),
    /**
     * Icons are shared: both upload states use CloudUpload, PROCESSING and RETRYING use Sync, and
     * the two warning states use WarningAmber, so an icon alone does not identify a status.
     */
    UPLOADING_AUDIO("UPLOADING_AUDIO", Res.string.history_status_uploading_audio, Icons.Default.CloudUpload, canDelete = false),
    TRANSCRIBING_CLOUD("TRANSCRIBING_CLOUD", Res.string.history_status_transcribing_cloud, Icons.Default.CloudSync, canDelete = false),
    SUMMARY_QUEUED("SUMMARY_QUEUED", Res.string.history_status_queued, Icons.Default.Pending, canDelete = false),
    GENERATING_SUMMARY("GENERATING_SUMMARY", Res.string.history_status_generating_summary, Icons.Default.SmartToy, canDelete = false),
    RETRYING("RETRYING", Res.string.history_status_retrying, Icons.Default.Sync, canDelete = false),
    /**
     * SUMMARY_FAILED and RETRYABLE_ERROR allow deletion but keep isFinal false, unlike ERROR.
     */
    SUMMARY_FAILED("SUMMARY_FAILED", Res.string.history_status_summary_failed, Icons.Default.WarningAmber, canDelete = true),
    RETRYABLE_ERROR("RETRYABLE_ERROR", Res.string.history_status_retryable_error, Icons.Default.WarningAmber, canDelete = true),
    COMPLETED("COMPLETED", Res.string.history_status_completed, Icons.Default.CheckCircle, canDelete = true, isFinal = true),
    ERROR("ERROR", Res.string.history_status_error, Icons.Default.Error, canDelete = true, isFinal = true);

    /**
     * firstOrNull scans entries in declaration order. Every value is distinct, so at most one
     * entry can match: "completed" gives COMPLETED, and "DONE" gives ERROR.
     */
    companion object {
        // Case-insensitive lookup; unknown or null values map to ERROR.
        fun from(value: String?): HistoryStatus =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: ERROR
    }
}
