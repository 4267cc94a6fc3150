/*
 * Gathers dp measurements in one stateless object, so layouts can share spacing, size, border,
 * elevation, corner, icon and component values instead of repeating literals. Each entry is a Dp
 * constant built with the dp extension, and reading one needs no setup or call order.
 */
package ai.garvozo.ui.theme

import androidx.compose.ui.unit.dp

object Dimens {
    // Spacing
    val spacing_xxs = 2.dp
    /**
     * The main spacing steps run 2, 4, 8, 16, 24, 32, 48 and 64 dp, and the extras further down
     * fill the gaps between them.
     */
    val spacing_xs = 4.dp
    val spacing_s = 8.dp
    val spacing_m = 16.dp
    val spacing_l = 24.dp
    val spacing_xl = 32.dp
    val spacing_xxl = 48.dp
    val spacing_xxxl = 64.dp
    // Size
    val size_xxs = 4.dp
    val size_xs = 8.dp
    val size_s = 16.dp
    val size_m = 24.dp
    val size_l = 32.dp
    val size_l_plus = 36.dp
    val size_xl = 48.dp
    val size_xxl = 64.dp
    val size_xxxl = 96.dp
    // Border
    val border_width = 1.dp
    /**
     * A fractional dp value uses the Double overload of dp, so at a density of 2 this width spans
     * 3 pixels.
     */
    val border_width_strong = 1.5.dp
    // Elevation
    val elevation_none = 0.dp
    val elevation_small = 2.dp
    val elevation_medium = 8.dp
    val elevation_large = 12.dp
    // Corner radius
    val corner_radius_xxs = 2.dp
    val corner_radius_xs = 4.dp
    val corner_radius_small = 8.dp
    val corner_radius_medium = 12.dp
    val corner_radius_large = 16.dp
    val corner_radius_xl = 20.dp
    // Spacing extras
    val spacing_xs_plus = 6.dp
    val spacing_s_plus = 10.dp
    val spacing_s_plus_extra = 12.dp
    val spacing_m_minus = 14.dp
    val spacing_m_plus = 20.dp
    val spacing_l_minus = 18.dp
    // Icons
    val icon_size_xs = 12.dp
    val icon_size_small = 14.dp
    val icon_size_medium = 16.dp
    val icon_size_large = 20.dp
    val icon_size_xl = 64.dp
    // Component heights / paddings
    val segmented_button_height = 40.dp
    val segmented_button_padding = 3.dp
    val auth_button_height = 40.dp
    val oauth_button_height = 48.dp
    val primary_button_height = 52.dp
    val input_field_height = 56.dp
    val speaker_stat_row_height = 24.dp
    val progress_bar_height = 8.dp
    val speaker_stat_percentage_width = 40.dp
    // Auth screen
    val auth_form_max_width = 400.dp
    /**
     * The hero may grow 40 dp wider than the form (440 dp against 400 dp).
     */
    val auth_hero_max_width = 440.dp
    val auth_compact_hero_height = 200.dp
    val auth_waveform_max_height = 56.dp
    val auth_waveform_min_height = 8.dp
    val auth_value_bullet_size = 28.dp
    val auth_value_bullet_size_small = 24.dp
    val auth_error_banner_stripe_width = 3.dp
    val auth_strength_meter_height = 4.dp
    val auth_strength_meter_width = 96.dp
    // Split layout breakpoint width
    val auth_split_breakpoint = 1024.dp
}
