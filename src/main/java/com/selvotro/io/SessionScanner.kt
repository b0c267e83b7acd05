package com.selvotro.io

import java.io.File

/** Discovers recorded sessions under a directory and summarises each one. */
object SessionScanner {

    /** Scans [root] (a directory of session folders), sorted by id in descending order. */
    fun scan(root: File): List<SessionSummary> {
        // listFiles returns null when root is not a readable directory.
        val children = root.listFiles() ?: return emptyList()
        // Ids are compared as strings, so the order is lexicographic.
        return children
            .filter { it.isDirectory && File(it, "frames.jsonl").isFile }
            .map(::summarise)
            .sortedByDescending { it.id }
    }

    private fun summarise(dir: File): SessionSummary {
        val metadata = File(dir, "metadata.json")
        // Sums direct children only, so the contents of nested folders are not counted.
        val bytes = dir.listFiles()?.sumOf { it.length() } ?: 0L
        if (!metadata.isFile) {
            // Without metadata.json, count the lines that were written instead (imu.csv minus its header row).
            return SessionSummary(
                id = dir.name,
                dir = dir,
                complete = false,
                frames = countLines(File(dir, "frames.jsonl")),
                imuRows = (countLines(File(dir, "imu.csv")) - 1L).coerceAtLeast(0L),
                bytes = bytes,
                durationMs = 0L,
                dropPercent = null,
                device = null,
            )
        }
        val json = metadata.readText()
        // Repair writes metadata.json with "incomplete":true; its drops are unknown.
        val incomplete = json.contains("\"incomplete\":true")
        val written = json.longField("frames_written")
        val dropped = json.longField("frames_dropped")
        // For example, 90 written and 10 dropped give 10.0 percent, and zero frames give 0.0
        // rather than dividing by zero.
        val total = written + dropped
        return SessionSummary(
            id = dir.name,
            dir = dir,
            complete = !incomplete,
            frames = written,
            imuRows = json.longField("imu_samples_written"),
            bytes = bytes,
            durationMs = json.longField("duration_ms"),
            dropPercent = if (incomplete) null else if (total == 0L) 0.0 else dropped * 100.0 / total,
            device = json.stringField("manufacturer")?.let { m ->
                json.stringField("model")?.let { "$m $it" } ?: m
            },
        )
    }

    /** Counts non-blank lines without pulling the whole file into memory. */
    private fun countLines(file: File): Long {
        if (!file.isFile) return 0L
        return file.useLines { lines -> lines.count { it.isNotBlank() }.toLong() }
    }

    /** Reads the numeric value following `"key":` in flat metadata.json text; 0 when missing or unparsable. */
    private fun String.longField(key: String): Long {
        val needle = "\"$key\":"
        val start = indexOf(needle).takeIf { it >= 0 } ?: return 0L
        val valueStart = start + needle.length
        // A value ends at the next comma or closing brace, so `"frames_written": 120,` gives "
        // 120", trimmed to 120.
        val valueEnd = indexOfFirst(valueStart) { it == ',' || it == '}' }
        return substring(valueStart, valueEnd).trim().toLongOrNull() ?: 0L
    }

    /**
     * Matches only when no space separates the colon from the opening quote.
     */
    private fun String.stringField(key: String): String? {
        val needle = "\"$key\":\""
        val start = indexOf(needle).takeIf { it >= 0 } ?: return null
        val valueStart = start + needle.length
        // A value with no closing quote counts as missing.
        val valueEnd = indexOf('"', valueStart).takeIf { it >= 0 } ?: return null
        return substring(valueStart, valueEnd)
    }

    /**
     * Returns length rather than -1 when nothing matches, so substring still takes a value running
     * to the end of the text.
     */
    private fun String.indexOfFirst(from: Int, predicate: (Char) -> Boolean): Int {
        for (i in from until length) if (predicate(this[i])) return i
        return length
    }
}
