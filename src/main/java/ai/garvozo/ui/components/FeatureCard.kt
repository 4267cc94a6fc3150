/*
 * Renders feature capability cards in Jetpack Compose. FeatureCard draws a rounded surface whose
 * colour, icon tint and trailing indicator follow isActive and isLocked, and it hosts optional
 * slot content under its header. FeatureToggle is a display-only capsule switch shown in place of
 * the lock. Taps reach the caller only through the card's onClick, so the caller owns the state
 * and must pass a new isActive to move the thumb. FeatureChildToggle is a compact check row with
 * an optional detail pill, suited to the children slot. The previews wrap each variant in
 * GarvozoTheme.
 */
package ai.garvozo.ui.components

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import ai.garvozo.ui.theme.CardSurface
import ai.garvozo.ui.theme.Section
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Feature capability card with a trailing switch.
 *
 * Locked cards show a `Lock` glyph instead of the switch; the optional [children]
 * content (typically a [FeatureChildToggle] stack) is rendered below the header.
 *
 * @param icon the leading Material icon.
 * @param label the capability name.
 * @param isActive whether the capability is enabled (recolours icon + surface).
 * @param onClick invoked on whole-card tap.
 * @param isLocked show the lock glyph and dim the label.
 * @param description short body copy rendered under the header row.
 * @param children extra content rendered below the description.
 */
@Composable
public fun FeatureCard(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLocked: Boolean = false,
    description: String? = null,
    children: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Locked takes precedence over active. The icon tint reads this value only when the card is
    // inactive, so just 0.38 (locked) or 0.6 (off) ever reach it. A card that is both locked and
    // active keeps a full-strength primary icon.
    val contentAlpha = if (isLocked) 0.38f else if (isActive) 1f else 0.6f

    // The caller's modifier comes before clickable, so any padding the caller adds lies outside
    // the tap area. The card stays clickable even when it is locked.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        color = if (isActive) CardSurface else Section,
        tonalElevation = 0.dp,
    ) {
        // Filling the whole surface keeps the content pinned top-start when the caller gives the
        // card a taller fixed size, instead of letting it centre.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimens.spacing_l),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing_m),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header row places the icon, then the label, then either the lock glyph or
                // the switch indicator.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null, // decorative - label carries meaning
                        tint = if (isActive) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha)
                        },
                        modifier = Modifier.size(Dimens.icon_size_large),
                    )
                    // The row uses Arrangement.Start with no built-in spacing, so this spacer is
                    // the only gap between the icon and the label.
                    Spacer(Modifier.width(Dimens.spacing_s))
                    // Weight 1 makes the label take all remaining width, which pushes the lock or
                    // toggle to the end edge. Label alpha depends only on isLocked, so an unlocked
                    // but inactive card keeps a full-strength title.
                    Text(
                        text = label,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isLocked) 0.38f else 1f),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // The lock glyph and the toggle are mutually exclusive, so a locked card never
                    // shows its on/off state.
                    if (isLocked) {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            modifier = Modifier.size(Dimens.icon_size_medium),
                        )
                    } else {
                        // The indicator has no click handling of its own. A tap anywhere on the
                        // card goes to onClick.
                        FeatureToggle(isActive = isActive)
                    }
                }

                // A null description emits no Text at all, so spacedBy adds no gap for it.
                if (description != null) {
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Child content runs in its own ColumnScope with tighter spacing_s gaps and a
                // small start indent, separate from the outer column's spacing_m.
                if (children != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = Dimens.spacing_xxs),
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                    ) { children() }
                }
            }
        }
    }
}

/** Off/on capsule indicator with a sliding thumb. */
@Composable
private fun FeatureToggle(isActive: Boolean) {
    // The track is primary when on and the highest surface container when off. The thumb is
    // onPrimary when on and outline when off, so it contrasts with its track in either state.
    val track = if (isActive) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceContainerHighest
    }
    val thumb = if (isActive) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.outline
    }
    // The 4dp padding leaves a 32x16dp inner area. The 16dp thumb fills it vertically and jumps
    // 16dp between CenterStart and CenterEnd, with no animation.
    Box(
        modifier = Modifier
            .width(40.dp)
            .height(24.dp)
            .clip(CircleShape)
            .background(track)
            .padding(4.dp),
        contentAlignment = if (isActive) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // This inner box is the thumb, a 16dp circle.
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(thumb),
        )
    }
}

/**
 * Compact toggle row for a child feature, with an optional detail pill.
 */
@Composable
public fun FeatureChildToggle(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLocked: Boolean = false,
    detail: String? = null,
    onDetailClick: (() -> Unit)? = null,
) {
    // Disabled rows dim to 0.38. isLocked has no effect on this alpha.
    val contentAlpha = if (enabled) 1f else 0.38f
    // The clickable is chained in only when enabled, so a disabled row ignores taps. It is applied
    // before the padding, so the vertical padding counts as part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = Dimens.spacing_xxs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
    ) {
        // The check glyph needs both isActive and enabled. An active but disabled row looks the
        // same as an inactive one.
        Icon(
            imageVector = if (isActive && enabled) Icons.Default.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            tint = if (isActive && enabled) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha)
            },
            modifier = Modifier.size(Dimens.icon_size_large),
        )
        // An active, enabled label uses full onSurface. Every other label uses onSurfaceVariant at
        // contentAlpha.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isActive && enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha)
            },
        )
        // The detail pill appears only when detail is non-null and the row is both active and
        // enabled. Otherwise the detail is silently hidden.
        if (detail != null) {
            if (isActive && enabled) {
                // The pill gets its own clickable only when onDetailClick is given. Taps on the
                // pill then go to that handler, while taps elsewhere on the row go to onClick.
                val pillModifier = if (onDetailClick != null) {
                    Modifier.clickable(onClick = onDetailClick)
                } else Modifier
                // RoundedCornerShape(50) means 50 percent corners, which gives a full capsule
                // whatever the pill's height.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    modifier = Modifier.then(pillModifier),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(
                            start = Dimens.spacing_s,
                            top = Dimens.spacing_xxs,
                            end = Dimens.spacing_xs,
                            bottom = Dimens.spacing_xxs,
                        ),
                    ) {
                        // Detail text is held to one line and ellipsized, so a long value cannot
                        // grow the row's height.
                        Text(
                            text = detail,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The dropdown arrow appears only when the pill is tappable, so it marks
                        // the pill as interactive.
                        if (onDetailClick != null) {
                            Icon(
                                imageVector = Icons.Default.ArrowDropDown,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSecondaryContainer,
                                modifier = Modifier.size(Dimens.icon_size_medium),
                            )
                        }
                    }
                }
            }
        }
        // The lock glyph is independent of enabled and isActive. It does not block taps by itself;
        // callers pass enabled = false for that.
        if (isLocked) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                modifier = Modifier.size(Dimens.icon_size_xs),
            )
        }
    }
}

/**
 * Previews an active card with a description and one child row passed through the trailing
 * children lambda.
 */
@Preview
@Composable
private fun FeatureCardActivePreview() = GarvozoTheme {
    FeatureCard(
        icon = Icons.Filled.Star,
        label = "Garvozo",
        isActive = true,
        onClick = {},
        description = "Media & chat",
    ) {
        FeatureChildToggle(
            icon = Icons.Filled.Settings,
            label = "Motion tokens",
            isActive = true,
            onClick = {},
        )
    }
}

/**
 * Previews an inactive card with no children, which shows the off track, the 0.6 icon alpha and a
 * full-strength title.
 */
@Preview
@Composable
private fun FeatureCardInactivePreview() = GarvozoTheme {
    FeatureCard(
        icon = Icons.Filled.Build,
        label = "Weaver",
        isActive = false,
        onClick = {},
        description = "Realtime canvas",
    )
}

/**
 * Previews a locked card with no description, which exercises the lock-glyph branch and the 0.38
 * dimming.
 */
@Preview
@Composable
private fun FeatureCardLockedPreview() = GarvozoTheme {
    FeatureCard(
        icon = Icons.Filled.AccountBox,
        label = "Flow charts",
        isActive = false,
        isLocked = true,
        onClick = {},
    )
}

/**
 * Previews a standalone active child row with no detail, so only the check icon and the label
 * render.
 */
@Preview
@Composable
private fun FeatureChildTogglePreview() = GarvozoTheme {
    FeatureChildToggle(
        icon = Icons.Filled.Settings,
        label = "Reduced motion",
        isActive = true,
        onClick = {},
    )
}
