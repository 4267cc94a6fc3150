package ai.garvozo.audiocapture

/** The capture subprocess ended while nobody had asked it to stop. */
class CaptureProcessDiedException(val exitCode: Int?, val stderrTail: String?) :
    Exception("Capture process exited with code $exitCode" + (stderrTail?.let { ": $it" } ?: ""))
