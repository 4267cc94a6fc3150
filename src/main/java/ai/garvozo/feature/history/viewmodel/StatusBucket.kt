package ai.garvozo.feature.history.viewmodel

/**
 * Status bucket of a History session.
 */
enum class StatusBucket { COMPLETED, ERROR, PROCESSING }
