package com.selvotro.io

import java.io.File
import java.io.RandomAccessFile

/**
 * Recovers sessions the recorder never got to finish.
 *
 * This pass makes the directory openable again:
 *
 *  - drop index records that are unparseable or run past the end of the blob;
 *  - trim `frames.bin` back to the end of the last kept frame;
 *  - write a `metadata.json` that marks the session as incomplete.
 *
 * Index lines are read with a simple field search rather than a JSON parser.
 */
object SessionRepair {

    fun repair(dir: File): RepairResult {
        val index = File(dir, "frames.jsonl")
        val blob = File(dir, "frames.bin")
        // Without an index nothing is touched and no metadata is written.
        if (!index.isFile) return RepairResult(0, 0, 0)

        // A missing blob counts as zero bytes, so every entry that needs bytes is discarded and
        // nothing is truncated.
        val blobLen = if (blob.isFile) blob.length() else 0L
        val keptLines = StringBuilder()
        var kept = 0L
        var discarded = 0L
        var frameEnd = 0L

        index.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val offset = longField(line, "offset")
            val length = longField(line, "length")
            if (offset == null || length == null || offset + length > blobLen) {
                discarded++
                return@forEachLine
            }
            keptLines.append(line).append('\n')
            kept++
            frameEnd = offset + length
        }

        // The index is rewritten only when an entry was dropped.
        if (discarded > 0) index.writeText(keptLines.toString())

        // For example, a 1000-byte blob whose last kept frame has offset 900 and length 80 loses
        // 20 bytes.
        val bytesTruncated = (blobLen - frameEnd).coerceAtLeast(0)
        if (bytesTruncated > 0) RandomAccessFile(blob, "rw").use { it.setLength(frameEnd) }

        // Non-blank lines minus the header row.
        val imuRows = File(dir, "imu.csv").let { f ->
            if (!f.isFile) 0L else f.useLines { s -> s.count { it.isNotBlank() } }.toLong() - 1
        }.coerceAtLeast(0)

        writeIncompleteMetadata(dir, kept, discarded, imuRows)
        return RepairResult(kept, discarded, bytesTruncated)
    }

    private fun writeIncompleteMetadata(dir: File, frames: Long, discarded: Long, imuRows: Long) {
        val session = JsonObj()
            .put("incomplete", true)
            .put("frames_written", frames)
            .put("frames_dropped", 0L) // unknown for an interrupted session
            .put("frames_discarded_by_repair", discarded)
            .put("imu_samples_written", imuRows)
            .put("duration_ms", 0L) // unknown for the same reason
            .build()
        File(dir, "metadata.json").writeText(
            JsonObj()
                .put("format", "vi-recorder-container-v1")
                .put("recorder", "vi-recorder")
                .put("recorder_version", 1)
                .put(
                    "repair_note",
                    "This session was interrupted and repaired on device. Frames " +
                        "beyond the last complete write were discarded. Camera, IMU and " +
                        "timing metadata were never written, so nothing here is calibrated " +
                        "or characterised.",
                )
                .putRaw("session", session)
                .build(),
        )
    }

    /**
     * Pulls an integer field out of a one-line JSON object. Not a general JSON
     * parser: the value must be a bare integer followed by `,` or `}`.
     */
    fun longField(line: String, key: String): Long? {
        val needle = "\"$key\":"
        val at = line.indexOf(needle)
        if (at < 0) return null
        var end = at + needle.length
        // For `"offset": 12,` this reads " 12", which trims to 12. A quoted value fails to parse
        // and gives null.
        while (end < line.length && line[end] != ',' && line[end] != '}') end++
        if (end >= line.length) return null // field is not terminated inside this line
        return line.substring(at + needle.length, end).trim().toLongOrNull()
    }
}
