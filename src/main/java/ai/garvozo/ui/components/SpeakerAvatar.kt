/*
 * Shows an avatar for a transcript speaker. Ordinary speakers get a WACKY-variant generated avatar
 * keyed by their name. Speaker id -1 is instead drawn with UserAvatar, using the signed-in
 * account's picture and name read from the injected AuthRepository. The user branch takes no shape
 * argument.
 */
package ai.garvozo.ui.components

import ai.garvozo.auth.AuthRepository
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.feliperce.avatarkt.Avatar
import io.github.feliperce.avatarkt.AvatarVariant
import io.github.jan.supabase.auth.status.SessionStatus
import org.koin.compose.koinInject

@Composable
fun SpeakerAvatar(
    speakerName: String,
    size: Dp = 32.dp,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier
) {
    Avatar(
        name = speakerName,
        variant = AvatarVariant.WACKY,
        size = size,
        shape = shape,
        modifier = modifier
    )
}

@Composable
fun SpeakerOrUserAvatar(
    speakerId: Int?,
    speakerName: String,
    size: Dp = 32.dp,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier
) {
    // Only an exact -1 selects the user branch; a null speakerId or any other id falls through to
    // the name-based avatar.
    if (speakerId == -1) {
        val authRepository = koinInject<AuthRepository>()
        val accountInfo by authRepository.accountInfo.collectAsState()
        // Until the session flow emits, the status is Initializing, so the first frames have no
        // email.
        val sessionStatus by authRepository.sessionStatus.collectAsState(initial = SessionStatus.Initializing)
        
        // Any non-Authenticated status, or a missing user, yields a null email.
        val userEmail = (sessionStatus as? SessionStatus.Authenticated)?.session?.user?.email
        val avatarUrl = accountInfo?.avatarUrl
        // Name fallback order is display name, then email, then speakerName; for example, with no
        // account info and no session, "Led 2" is shown as given.
        val displayName = accountInfo?.displayName ?: userEmail ?: speakerName

        UserAvatar(
            avatarUrl = avatarUrl,
            name = displayName,
            size = size,
            modifier = modifier
        )
    } else {
        ai.garvozo.ui.components.SpeakerAvatar(
            speakerName = speakerName,
            size = size,
            shape = shape,
            modifier = modifier
        )
    }
}

/**
 * Renders one circular and one rounded-square avatar side by side at 48 dp.
 */
@Preview
@Composable
private fun SpeakerAvatarPreview() {
    GarvozoTheme {
        Row {
            SpeakerAvatar(
                speakerName = "Speaker a",
                size = 48.dp,
                modifier = Modifier.padding(8.dp)
            )
            SpeakerAvatar(
                speakerName = "Led 2",
                size = 48.dp,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.padding(8.dp)
            )
        }
    }
}
