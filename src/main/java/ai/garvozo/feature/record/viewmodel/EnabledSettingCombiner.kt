package ai.garvozo.feature.record.viewmodel

/**
 * Returns enabled unchanged whatever language is passed in.
 */
internal suspend fun enabledSettingCombiner(
    enabled: Boolean,
    @Suppress("UNUSED_PARAMETER") language: String,
): Boolean = enabled          // Only 'enabled' is used
