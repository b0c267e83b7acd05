package com.selvotro.io

/** Minimal JSON text helpers for the flat files the recorder writes. */
object Json {

    /** A JSON array of quoted strings, e.g. ["640x480","1280x720"]. */
    fun array(items: List<String>): String = items.joinToString(",", "[", "]") { quote(it) }

    /** [value] as a quoted JSON string, with quotes, backslashes and control characters escaped. */
    internal fun quote(value: String): String = buildString(value.length + 2) {
        append('"')
        for (c in value) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
