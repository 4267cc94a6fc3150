/*
 * Loads the avatar on the IO dispatcher through produceState keyed on avatarUrl, and draws either
 * the decoded bitmap or initials inside the same clipped, coloured circle.
 */
package ai.garvozo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

/**
 * Shows the picture at avatarUrl in a circle. While it loads, or when there is no URL or it
 * cannot be read, the initials of name are shown on containerColor instead.
 */
@Composable
fun UserAvatar(
    avatarUrl: String?,
    name: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    textStyle: TextStyle = MaterialTheme.typography.titleSmall,
) {
    // A new avatarUrl restarts the load. The state isn't reset first, so the previous picture
    // stays until the new result (an image or null) arrives.
    val image by produceState<ImageBitmap?>(null, avatarUrl) {
        // With a null URL the value becomes null, and the initials are shown.
        value = avatarUrl?.let { url ->
            withContext(Dispatchers.IO) {
                // A bad URI, a network error or undecodable bytes all give null rather than an
                // exception.
                runCatching {
                    // readBytes blocks until the whole file has arrived, hence the IO dispatcher;
                    // Skia then decodes the image.
                    org.jetbrains.skia.Image.makeFromEncoded(URI(url).toURL().readBytes()).toComposeImageBitmap()
                }.getOrNull()
            }
        }
    }
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        // A local copy is needed, because a delegated property can't be smart-cast to non-null.
        val bitmap = image
        if (bitmap != null) {
            // Crop fills the circle and trims the edges of a non-square picture.
            Image(bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(size))
        } else {
            // Up to two letters: the first of each of the first two words.
            val initials = name.orEmpty().trim().split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .take(2)
                .joinToString("") { it.first().uppercase() }
            // For "ana maria silva" this shows "AM". A null or blank name gives empty text,
            // leaving only the coloured circle.
            Text(initials, color = contentColor, style = textStyle, maxLines = 1)
        }
    }
}
