/*
 * Converts a stack trace to and from a one-element list whose only element is the list of frames.
 */
package jp.galnorex.externalcomponents.pigeon

/**
 * A stack trace made of [FlutterStackTraceLine] entries.
 */
data class FlutterStackTrace(
    /**
     * The individual frames of the stack trace.
     */
    val lines: List<FlutterStackTraceLine>
) {
    fun toList(): List<Any?> {
        return listOf(lines)
    }

    companion object {
        fun fromList(list: List<Any?>): FlutterStackTrace {
            // Unchecked cast: element types are not verified here, so a mismatch surfaces only
            // when a frame is used.
            val lines = list[0] as List<FlutterStackTraceLine>
            return FlutterStackTrace(lines)
        }
    }
}
