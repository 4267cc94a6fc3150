/*
 * Carries a keyword and its phrase; speakerId is -1 unless a caller supplies one.
 */
package ai.garvozo.feature.record.viewmodel

data class Detection(val keyword: String, val phrase: String, val speakerId: Int = -1)
