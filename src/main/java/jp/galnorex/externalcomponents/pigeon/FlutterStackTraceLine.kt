/*
 * Flattens one stack frame into a positional list of file name, line number and method name, and
 * rebuilds it from that same order.
 */
package jp.galnorex.externalcomponents.pigeon

/**
 * A single frame of a [FlutterStackTrace].
 */
data class FlutterStackTraceLine(
    val fileName: String,
    val lineNumber: Long,
    val methodName: String
) {
    fun toList(): List<Any?> {
        return listOf(fileName, lineNumber, methodName)
    }

    companion object {
        fun fromList(list: List<Any?>): FlutterStackTraceLine {
            val fileName = list[0] as String
            // A decoded number that fits in 32 bits can arrive as Int, so 42 becomes 42L.
            val lineNumber = list[1].let { if (it is Int) it.toLong() else it as Long }
            val methodName = list[2] as String
            return FlutterStackTraceLine(fileName, lineNumber, methodName)
        }
    }
}
