package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/** Ícone de fechar (X) do banner, com a cor do texto a 60% de opacidade. */
internal val AutoFinalizedBannerCloseIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Default.Close,
    contentDescription = null,
    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    modifier = Modifier.size(Dimens.icon_size_small),
  )
}

/**
 * Preview only, wrapped in GarvozoTheme so theme colours and dimensions resolve as they do in the
 * app.
 */
@Preview(showBackground = true)
@Composable
fun AutoFinalizedBannerPreview() {
  GarvozoTheme {
    // The 16 dp padding keeps the banner's edges clear of the preview frame.
    Box(modifier = Modifier.padding(16.dp)) {
      AutoFinalizedBanner(47L, onDismiss = {})
    }
  }
}

@Preview(showBackground = true)
@Composable
fun AutoFinalizedBannerLongPreview() {
  GarvozoTheme {
    Box(modifier = Modifier.padding(16.dp)) {
      // Same banner with a much larger value than 47, to check its layout with that input.
      AutoFinalizedBanner(3725L, onDismiss = {})
    }
  }
}
