/*
 * Lists the audio inputs a recording can use: System, Mic, or Both.
 */
package ai.garvozo.feature.record.viewmodel

enum class AudioSource { System, Mic, Both }
