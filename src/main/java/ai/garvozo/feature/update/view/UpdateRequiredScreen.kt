/*
 * Renders a full-screen, centred prompt for a forced update, built from `status.latest`, which may
 * be null. The screen shows an icon, a title, and a message that names the latest version when one
 * is known. Below that are a download button, a quit button, and optional lines for a fallback URL
 * and a shortened SHA-256. When `latest` or one of its fields is missing, the element that depends
 * on it falls back to other text, is disabled, or is left out. The only local state is whether the
 * last browser open failed, and that flag alone decides whether the raw URL is shown.
 */
package ai.garvozo.feature.update.view

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.update.UpdateStatus
import ai.garvozo.util.BrowserOpener
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.update_required_title
import garvozo.composeapp.generated.resources.update_required_message
import garvozo.composeapp.generated.resources.update_required_message_no_latest
import garvozo.composeapp.generated.resources.update_sha256_label
import garvozo.composeapp.generated.resources.update_open_download
import garvozo.composeapp.generated.resources.update_quit_support

/**
 * Screen shown when [ai.garvozo.update.UpdateStatus.ForceUpdate] indicates
 * the user must update before continuing.
 *
 * Two CTAs:
 *
 * 1. "Open download page" — opens `latest.download_url` in the system browser.
 *    Disabled when no download URL is known; if the browser cannot be opened,
 *    the URL is shown as selectable fallback text.
 * 2. "Quit" — invokes [onQuit].
 *
 * The SHA-256 of the latest release is shown in truncated form when available.
 */
@Composable
fun UpdateRequiredScreen(
    status: UpdateStatus.ForceUpdate,
    onQuit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(Dimens.spacing_l),
            contentAlignment = Alignment.Center,
        ) {
            // The 360.dp cap keeps the text and the full-width button from stretching on wide
            // windows, and the surrounding Box centres the capped column.
            Column(
                modifier = Modifier.widthIn(max = 360.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null description makes accessibility services skip the icon, so the title text
                // carries the meaning.
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_xl),
                    tint = MaterialTheme.colorScheme.primary,
                )

                Spacer(Modifier.height(Dimens.spacing_l))

                Text(
                    text = stringResource(Res.string.update_required_title),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(Dimens.spacing_s))

                val latestVersion = status.latest?.version
                Text(
                    text = if (latestVersion != null) {
                        // The resource is a format string whose placeholder takes the version, so
                        // a version of "2.4.0" appears inside the sentence. If either `latest` or
                        // its version is null, the message without a version is used instead.
                        stringResource(Res.string.update_required_message).format(latestVersion)
                    } else {
                        stringResource(Res.string.update_required_message_no_latest)
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(Dimens.spacing_xl))

                val downloadUrl = status.latest?.downloadUrl
                // This flag is remembered without keys, so it survives recompositions and is not
                // reset when `downloadUrl` changes. Only a later click, or the screen leaving
                // composition, changes it.
                var browserOpenFailed by remember { mutableStateOf(false) }
                // Keying `remember` on `downloadUrl` reuses the same click lambda until the URL
                // changes, and the lambda captures that URL. A successful open clears the flag and
                // a failed one sets it.
                Button(
                    onClick = remember(downloadUrl) {
                        {
                            // The null check lets the captured value be passed as a String.
                            // Because `enabled` already blocks null and blank URLs, a click
                            // normally arrives with a usable URL.
                            if (downloadUrl != null) {
                                // Remember a failed open so the URL can be shown as a fallback.
                                browserOpenFailed = !BrowserOpener.open(downloadUrl)
                            }
                        }
                    },
                    enabled = !downloadUrl.isNullOrBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(Dimens.primary_button_height),
                ) {
                    Text(text = stringResource(Res.string.update_open_download))
                }

                Spacer(Modifier.height(Dimens.spacing_s))

                // Quit is always enabled, whatever `latest` contains, so the user can always leave
                // the screen.
                TextButton(
                    onClick = onQuit,
                ) {
                    Text(text = stringResource(Res.string.update_quit_support))
                }

                // The second check hides the fallback when the URL has since become null or blank.
                // It also lets `downloadUrl` be used as a non-null String below.
                if (browserOpenFailed && !downloadUrl.isNullOrBlank()) {
                    Spacer(Modifier.height(Dimens.spacing_m))
                    // Wrapping the text in a selection container lets the user select and copy the
                    // URL by hand.
                    SelectionContainer {
                        Text(
                            text = downloadUrl,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                val sha = status.latest?.sha256
                // The fingerprint line is omitted for a null or blank hash.
                if (!sha.isNullOrBlank()) {
                    Spacer(Modifier.height(Dimens.spacing_l))
                    Text(
                        text = stringResource(
                            Res.string.update_sha256_label,
                        ).format(truncatedFingerprint(sha)),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** Returns the first 8 + "..." + last 8 characters; strings of 19 or fewer characters are returned unchanged. */
private fun truncatedFingerprint(fingerprint: String): String {
    // The cutoff of 19 equals 8 + 3 + 8, so shorter or equal input is already no longer than the
    // result. A 64-character hex digest becomes 19 characters, and a 20-character input becomes
    // 19.
    if (fingerprint.length <= 19) return fingerprint
    return fingerprint.take(8) + "..." + fingerprint.takeLast(8)
}
