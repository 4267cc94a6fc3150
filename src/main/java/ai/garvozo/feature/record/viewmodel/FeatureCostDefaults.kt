/*
 * Being private, these constants are readable only within their own file; the streaming per-minute
 * rate is higher than the batch rate.
 */
package ai.garvozo.feature.record.viewmodel

/**
 * Default per-feature credit costs.
 */
private object FeatureCostDefaults {
    const val STREAM_PER_MINUTE = 13
    const val BATCH_PER_MINUTE = 8
    const val PARTIAL_SUMMARY = 4
    const val FULL_SUMMARY_BASE = 16
}
