/*
 * Checks that the generated resource accessors resolve at run time against the packaged resources.
 * A string is read with its format placeholder, and a drawable must decode into a non-empty
 * bitmap.
 */
package ai.garvozo

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_icon
import garvozo.composeapp.generated.resources.app_name
import garvozo.composeapp.generated.resources.close_confirm_message
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ResourcesTest {
    @Test
    fun `a string key read at run time gives its value, with its format argument`() = runBlocking {
        // This expects the app name to read exactly Garvozo in the environment the test runs in.
        assertEquals("Garvozo", getString(Res.string.app_name))
        // The shell formats this one itself, as the close dialog does.
        assertTrue(getString(Res.string.close_confirm_message).format(3).contains("3"))
    }

    @OptIn(ExperimentalResourceApi::class)
    @Test
    fun `a drawable loads and decodes`() = runBlocking {
        // The system environment follows the host's locale, theme and density, so the host picks
        // which variant of the icon loads.
        val bytes = getDrawableResourceBytes(getSystemResourceEnvironment(), Res.drawable.app_icon)
        val image = bytes.decodeToImageBitmap()
        // A positive width and height show that the bytes decoded into an image, not just that
        // they were read.
        assertTrue(image.width > 0 && image.height > 0)
    }
}
