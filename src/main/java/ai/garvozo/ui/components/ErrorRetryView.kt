/*
 * Shows a centered error state made of a dimmed icon, a title, a description and a button that
 * calls onRetry. Title and description fall back to the offline string resources when the caller
 * passes none, and the preview renders the defaults inside the app theme.
 */
package ai.garvozo.ui.components

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_offline_desc
import garvozo.composeapp.generated.resources.error_offline_title
import org.jetbrains.compose.resources.stringResource

/**
 * Vista de error a pantalla completa (por defecto, sin conexión) con un botón para reintentar.
 */
@Composable
fun ErrorRetryView(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = stringResource(Res.string.error_offline_title),
    description: String = stringResource(Res.string.error_offline_desc)
) {
    // fillMaxSize is chained after the caller's modifier, so the view always takes all the space
    // it is given and centers its content both ways.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the icon as decorative, and the half-alpha tint keeps it
        // fainter than the text.
        Icon(
            imageVector = Icons.Default.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(Dimens.icon_size_xl),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
        // The medium and small gaps keep the title close to its description, and the large gap
        // sets the button apart.
        Spacer(Modifier.height(Dimens.spacing_m))
        Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(Dimens.spacing_s))
        Text(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(Dimens.spacing_l))
        // The button only forwards the click, so any reload or reconnect work belongs to the
        // caller's onRetry.
        Button(onClick = onRetry) {
            Text("Retry Connection") // Localizar?
        }
    }
}

@Preview
@Composable
private fun ErrorRetryViewPreview() {
    GarvozoTheme {
        // The preview supplies a no-op retry, so it shows the default offline texts.
        ErrorRetryView(onRetry = {})
    }
}
