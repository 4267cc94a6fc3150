/*
 * Names four content flags as constants, with no fields or methods.
 */
package ai.garvozo.feature.history.viewmodel

enum class FeatureRequirement {
    HAS_SUMMARY,
    HAS_TRANSCRIPT,
    HAS_DOCUMENTS,
    HAS_LIVE_CONTEXT,
    ;
}
