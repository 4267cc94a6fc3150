/*
 * Draws a collapsible side rail with a logo header and toggle, a workspace selector, four section
 * entries, an optional update entry, and a profile footer pinned to the bottom. AppNavigationRail
 * holds the only local state, the expanded flag, and passes it down so each child shows either
 * icon plus text or a centred icon alone. The rail does not store which section is chosen: the
 * caller supplies the selected key and receives every entry click through onSelect, including
 * "profile" from the footer. The enabled flag reaches the workspace selector, section entries,
 * update entry and footer, but not the collapse and expand buttons.
 */
package ai.garvozo.ui

import ai.garvozo.auth.UserAccountDto
import ai.garvozo.feature.workspace.view.WorkspaceSelector
import ai.garvozo.ui.components.UserAvatar
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.LocalExtendedTypography
import ai.garvozo.ui.theme.PrimaryAccent
import ai.garvozo.update.UpdateCheckService
import ai.garvozo.util.BrowserOpener

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.jan.supabase.auth.user.UserInfo

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_name
import garvozo.composeapp.generated.resources.menu_header_image
import garvozo.composeapp.generated.resources.nav_history
import garvozo.composeapp.generated.resources.nav_keywords
import garvozo.composeapp.generated.resources.nav_record
import garvozo.composeapp.generated.resources.nav_settings
import garvozo.composeapp.generated.resources.nav_update_available
import garvozo.composeapp.generated.resources.user_name_fallback

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * selectedSection is matched by plain string equality against "record", "history", "keywords",
 * "settings" and "profile", so any other value leaves nothing highlighted. onCreateWorkspace
 * defaults to whatever onOpenWorkspaceManager was given, so a caller that sets only the manager
 * callback gets it for both actions. Passing null for either callback turns that action into a
 * no-op, because both are called with ?.invoke().
 */
@Composable
fun AppNavigationRail(
    selectedSection: String,
    onSelect: (String) -> Unit,
    enabled: Boolean,
    userInfo: UserInfo?,
    accountInfo: UserAccountDto? = null,
    onOpenWorkspaceManager: (() -> Unit)? = {},
    onCreateWorkspace: (() -> Unit)? = onOpenWorkspaceManager,
) {
    val recordTitle   = stringResource(Res.string.nav_record)
    val historyTitle  = stringResource(Res.string.nav_history)
    val keywordsTitle = stringResource(Res.string.nav_keywords)
    val settingsTitle = stringResource(Res.string.nav_settings)

    // Held with remember, so the rail starts expanded again whenever this composable leaves and
    // re-enters composition.
    var isExpanded by remember { mutableStateOf(true) }
    // The width animates between 256 dp and 80 dp. Children read isExpanded directly, so their
    // content switches at once while the width is still animating.
    val railWidth by animateDpAsState(if (isExpanded) 256.dp else 80.dp)

    // The key is the value sent to onSelect and compared with selectedSection. The title is shown
    // as the label and also serves as the icon's content description.
    data class NavItem(val key: String, val title: String, val icon: ImageVector)

    // The list order is the top-to-bottom display order. The list is rebuilt on each recomposition
    // so the titles follow the current string resources.
    val navItems = listOf(
        NavItem("record",   recordTitle,   Icons.Default.RadioButtonChecked),
        NavItem("history",  historyTitle,  Icons.Default.History),
        NavItem("keywords", keywordsTitle, Icons.Default.VpnKey),
        NavItem("settings", settingsTitle, Icons.Default.Settings),
    )

    // The 0.85 alpha lets whatever lies behind the rail show faintly through its surface colour.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(railWidth)
            .background(MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = 0.85f))
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(vertical = Dimens.spacing_xl)
        ) {
            // Logo + toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (isExpanded) Dimens.spacing_xl else Dimens.spacing_s,
                        end = if (isExpanded) Dimens.spacing_m else Dimens.spacing_s,
                        bottom = Dimens.spacing_xxl
                    ),
                horizontalArrangement = if (isExpanded) Arrangement.SpaceBetween else Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When expanded, the logo and app name sit on the left and the collapse button on
                // the right (SpaceBetween). When collapsed, only the centred logo remains in this
                // row, and the expand button moves below it.
                if (isExpanded) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(Res.drawable.menu_header_image), null, modifier = Modifier.size(Dimens.size_l).clip(MaterialTheme.shapes.small), contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(Dimens.spacing_s_plus))
                        Text(
                            stringResource(Res.string.app_name),
                            style = LocalExtendedTypography.current.appNameTitle,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Collapsing only flips the local flag. Selection and callbacks are untouched.
                    IconButton(onClick = { isExpanded = false }, content = ComposableSingletonsNavigationKt.collapseMenuIcon)
                } else {
                    Image(painterResource(Res.drawable.menu_header_image), null, modifier = Modifier.size(Dimens.size_l).clip(MaterialTheme.shapes.small), contentScale = ContentScale.Crop)
                }
            }

            // In the collapsed 80 dp rail the expand button gets its own centred line under the
            // logo, followed by a small gap before the workspace selector.
            if (!isExpanded) {
                IconButton(
                    onClick = { isExpanded = true },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    content = ComposableSingletonsNavigationKt.expandMenuIcon
                )
                Spacer(Modifier.height(Dimens.spacing_s))
            }

            // Workspace selector; "New workspace…" opens the manager with its create form showing
            WorkspaceSelector(
                isExpanded,
                onOpenManager = { onOpenWorkspaceManager?.invoke() },
                onRequestCreate = { onCreateWorkspace?.invoke() },
                enabled = enabled,
            )

            // Separates the workspace selector from the section entries.
            Spacer(Modifier.height(Dimens.spacing_m))

            //  Nav items
            navItems.forEach { item ->
                NavigationItem(
                    title = item.title,
                    icon = item.icon,
                    isSelected = selectedSection == item.key,
                    onClick = { onSelect(item.key) },
                    enabled = enabled,
                    isExpanded = isExpanded,
                )
            }

            // Indicateur de mise à jour disponible
            val updateService: UpdateCheckService = koinInject()
            // Collecting the release flow as state recomposes the rail whenever it changes. A
            // non-null release shows the update entry; null removes it. The label is the
            // nav_update_available string with release.version substituted through format, and
            // clicking hands release.downloadUrl to BrowserOpener.
            val pendingRelease by updateService.pendingRelease.collectAsState()
            pendingRelease?.let { release ->
                UpdateAvailableNavItem(
                    versionLabel = stringResource(Res.string.nav_update_available).format(release.version),
                    onClick = { BrowserOpener.open(release.downloadUrl) },
                    enabled = enabled,
                    isExpanded = isExpanded,
                )
            }

            // The weighted spacer takes all height left in the column, which pushes the user
            // footer to the bottom edge.
            Spacer(Modifier.weight(1f))

            // Footer user
            Box(modifier = Modifier
                .padding(horizontal = if (isExpanded) Dimens.spacing_l else Dimens.spacing_s)
            ) {
                // The footer counts as selected only when the caller's section is "profile", and
                // clicking it reports that same key. If userInfo is null it draws nothing at all.
                UserFooter(
                    userInfo = userInfo,
                    avatarUrl = accountInfo?.avatarUrl,
                    displayName = accountInfo?.displayName,
                    isSelected = selectedSection == "profile",
                    onProfileClick = { onSelect("profile") },
                    enabled = enabled,
                    isExpanded = isExpanded
                )

            }
        }
    }
}

/**
 * Colour precedence is disabled first, then selected, then default. For example, a selected entry
 * in a disabled rail is drawn in onSurface at 0.3 alpha, not in primary.
 */
@Composable
private fun NavigationItem(title: String, icon: ImageVector, isSelected: Boolean, onClick: () -> Unit, enabled: Boolean = true, isExpanded: Boolean) {
    val contentColor = when {
        !enabled                -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
        isSelected              -> MaterialTheme.colorScheme.primary
        else                    -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isSelected) Modifier.drawWithContent {
                // The rest of the modifier chain, including the highlight background, is drawn
                // before the accent bar, so the bar ends up on top of the background.
                drawContent()
                // The bar is 2 dp wide, converted to pixels with the current density, and spans
                // the full row height at the left edge.
                drawRect(PrimaryAccent, topLeft = Offset(0f, 0f), size = Size(2.dp.toPx(), size.height))
            } else Modifier)
            .background(if (isSelected) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Dimens.spacing_l, vertical = Dimens.spacing_s_plus),
        horizontalArrangement = if (isExpanded) Arrangement.spacedBy(Dimens.spacing_m) else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description keeps the entry labelled when the rail is collapsed and the text
        // is hidden.
        Icon(icon, contentDescription = title, modifier = Modifier.size(Dimens.icon_size_large), tint = contentColor)
        // When collapsed, only the icon remains and the row's Center arrangement keeps it in the
        // middle of the narrow rail.
        if (isExpanded) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                ),
                color = contentColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Drawn as a filled rounded pill set in by outer padding. A disabled state lowers both fill and
 * content to 0.4 alpha instead of switching colours. The clip comes before background and
 * clickable so the fill and the click ripple both follow the rounded corners.
 */
@Composable
private fun UpdateAvailableNavItem(
    versionLabel: String,
    onClick: () -> Unit,
    enabled: Boolean,
    isExpanded: Boolean,
) {
    val bg = if (enabled) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
    val fg = if (enabled) MaterialTheme.colorScheme.onPrimaryContainer
    else MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.4f)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spacing_m, vertical = Dimens.spacing_s)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.corner_radius_medium))
                .background(bg)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = Dimens.spacing_m, vertical = Dimens.spacing_s_plus),
            horizontalArrangement = if (isExpanded) Arrangement.spacedBy(Dimens.spacing_s_plus) else Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description uses the same version label, so the collapsed icon still
            // announces the available version.
            Icon(
                imageVector = Icons.Filled.SystemUpdate,
                contentDescription = versionLabel,
                modifier = Modifier.size(Dimens.icon_size_large),
                tint = fg
            )
            if (isExpanded) {
                Text(
                    text = versionLabel,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    color = fg,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Returns early and renders nothing when userInfo is null. Otherwise it picks a layout: an
 * avatar-only layout for the collapsed rail, or a rounded card with avatar and name for the
 * expanded rail.
 */
@Composable
private fun UserFooter(
    userInfo: UserInfo?,
    avatarUrl: String?,
    displayName: String?,
    isSelected: Boolean,
    onProfileClick: () -> Unit,
    enabled: Boolean,
    isExpanded: Boolean
) {
    userInfo ?: return
    // The reduced alpha applies only to the avatar content and the name text; container and
    // background colours stay unchanged when disabled.
    val contentAlpha = if (enabled) 1f else 0.3f

    // In the collapsed layout the whole width is the click target. Selection is shown as a
    // circular primary border with a small padded gap around the avatar.
    if (!isExpanded) {
        Box(
            modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onProfileClick),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = if (isSelected) Modifier
                    .border(Dimens.border_width_strong, MaterialTheme.colorScheme.primary, CircleShape)
                    .padding(Dimens.spacing_xxs)
                else Modifier
            ) {
                // The avatar is given displayName when present and otherwise the account email.
                UserAvatar(
                    avatarUrl = avatarUrl,
                    name = displayName ?: userInfo.email,
                    size = 40.dp,
                    containerColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = (if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer).copy(alpha = contentAlpha),
                    textStyle = MaterialTheme.typography.titleSmall,
                )
            }
        }
        // Returning here keeps the collapsed layout from also drawing the expanded card below it.
        return
    }

    // In the expanded layout selection is shown by a primaryContainer card background instead of a
    // border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(enabled = enabled, onClick = onProfileClick)
            .padding(Dimens.spacing_s_plus_extra),
        horizontalArrangement = if (isExpanded) Arrangement.spacedBy(Dimens.spacing_s_plus_extra) else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(
            avatarUrl = avatarUrl,
            name = displayName ?: userInfo.email,
            size = 40.dp,
            containerColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
            contentColor = (if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer).copy(alpha = contentAlpha),
            textStyle = MaterialTheme.typography.titleSmall,
        )

        if (isExpanded) {
            Column {
                // The name falls back in order: displayName, then email, then the
                // user_name_fallback string. For example, with no displayName and no email the
                // fallback resource text is shown.
                Text(
                    text = displayName ?: (userInfo.email ?: stringResource(Res.string.user_name_fallback)),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
