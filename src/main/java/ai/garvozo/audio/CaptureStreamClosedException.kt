package ai.garvozo.audio

/** Closes a capture channel when the capture stream broke off; the cause tells why. */
class CaptureStreamClosedException(message: String, cause: Throwable? = null) : Exception(message, cause)
