package ai.garvozo.audiocapture

/** What the native capture records: the microphone or the system output (loopback). */
enum class AudioSource { MICROPHONE, SYSTEM }
