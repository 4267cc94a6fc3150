/*
 * Draws a fixed splash: a centred icon, the app name and a spinner, with no state and no
 * callbacks.
 */
package ai.garvozo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_icon
import garvozo.composeapp.generated.resources.app_name
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** The router's first route: the app's icon and name with a spinner while settings and session load. */
@Composable
fun SplashScreen() {
    // Surface passes its full size down as a minimum, so the Column fills the window and the
    // vertical centring takes effect.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // spacedBy with CenterVertically puts 16 dp between the children and centres the group as
        // a whole.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No content description, because the app name is shown as text right below.
            Image(painterResource(Res.drawable.app_icon), null, modifier = Modifier.size(96.dp))
            Text(stringResource(Res.string.app_name), style = MaterialTheme.typography.headlineMedium)
            // Indeterminate: it shows no progress value, only that loading is under way.
            CircularProgressIndicator()
        }
    }
}
