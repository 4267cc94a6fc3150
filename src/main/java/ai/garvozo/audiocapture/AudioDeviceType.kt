package ai.garvozo.audiocapture

/** Kind of an audio device as the native engine lists it. */
enum class AudioDeviceType { MICROPHONE, SYSTEM, UNKNOWN }
