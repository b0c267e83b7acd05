/*
 * Exercises the session file code in temporary directories. It covers the JSON builder checked
 * against org.json and SessionRepair's field reader, and ContainerWriter's ordering and counts on
 * a SessionWriter tree. It also covers ImuWriter's CSV rows, repair of broken indexes, scanning of
 * a datasets root and the free-space thresholds.
 */
package com.selvotro.io

import com.selvotro.imu.FusedImuRow
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The session files: JSON lines, the container, imu.csv, repair, scanning and the storage guard. */
class SessionFilesTest {

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun jsonObjWritesCompactEscapedJsonThatTheReadersParse() {
        // Quote, backslash and newline are escaped, and putRaw inserts the array text unquoted.
        val text = JsonObj()
            .put("name", "a \"quoted\" \\ path\n")
            .put("offset", 1200L)
            .put("ratio", 0.5)
            .put("ok", true)
            .putRaw("sizes", Json.array(listOf("640x480", "x\"y")))
            .build()
        assertEquals(
            "{\"name\":\"a \\\"quoted\\\" \\\\ path\\n\",\"offset\":1200,\"ratio\":0.5,\"ok\":true,\"sizes\":[\"640x480\",\"x\\\"y\"]}",
            text,
        )
        assertEquals("a \"quoted\" \\ path\n", JSONObject(text).getString("name"))
        assertEquals(1200L, SessionRepair.longField(text, "offset"))
        // longField gives null for a field that holds a string.
        assertNull(SessionRepair.longField(text, "name"))
    }

    /**
     * The third value becomes ts_ns, and a null payload is counted as a failed frame.
     */
    private fun frame(seq: Long, bytes: ByteArray?) = EncodedFrame(seq, seq * 10, seq * 10 + 5, 1, 2, bytes)

    @Test
    fun containerWritesInSequenceOrderAndCountsFailedFrames() {
        val session = SessionWriter(temp.newFolder("s")).apply { createTree() }
        val writer = ContainerWriter(session)
        writer.submit(frame(0, byteArrayOf(9))) // before start: dropped uncounted
        writer.start()
        writer.submit(frame(2, byteArrayOf(3, 3, 3)))
        // Frames arrive out of order but are written by seq: 0, then 1, which fails and is
        // counted, then 2.
        writer.submit(frame(1, null))
        writer.submit(frame(0, byteArrayOf(1)))
        writer.submit(frame(4, byteArrayOf(5))) // 3 never comes: skipped while stopping
        Thread.sleep(100)
        writer.stop()

        assertEquals(3L to 1L, writer.framesWritten to writer.framesFailed)
        assertArrayEquals(byteArrayOf(1, 3, 3, 3, 5), session.framesBin.readBytes())
        val lines = session.framesJsonl.readLines().map(::JSONObject)
        assertEquals(listOf(0L, 2L, 4L), lines.map { it.getLong("seq") })
        // Offsets are packed positions in the blob: frame 0 takes 1 byte at 0, frame 2 takes three
        // bytes at 1, and frame 4 starts at 4; the failed frame gets no line.
        assertEquals(listOf(0L, 1L, 4L), lines.map { it.getLong("offset") })
        assertEquals(listOf(5L, 25L, 45L), lines.map { it.getLong("ts_ns") })

        // Started again, the same writer goes on with the next frame.
        writer.start()
        Thread.sleep(50)
        writer.submit(frame(5, byteArrayOf(6)))
        writer.stop()
        // Seq 5 is next after 4, so the count goes from 3 to 4.
        assertEquals(4L, writer.framesWritten)
    }

    @Test
    fun imuRowsFollowTheHeaderInEurocColumnOrder() {
        val session = SessionWriter(temp.newFolder("s")).apply { createTree() }
        val writer = ImuWriter(session.imuCsv)
        writer.write(FusedImuRow(1_000, 0.1, 0.2, 0.3, 1.0, 2.0, 9.81))
        writer.close()
        // This row is written after close, so it never reaches the file.
        writer.write(FusedImuRow(2_000, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))
        assertEquals(
            listOf(EurocFormat.IMU_HEADER, "1000,0.100000000,0.200000000,0.300000000,1.000000000,2.000000000,9.810000000"),
            session.imuCsv.readLines(),
        )
        assertEquals(1L, writer.rowsWritten)
    }

    @Test
    fun repairDropsUnreadableAndMissingFrames() {
        val dir = temp.newFolder("s")
        // The index holds two readable frames, an unparseable line and a blank line; the 8-byte
        // blob covers both frames, so only the bad line is discarded.
        File(dir, "frames.jsonl").writeText("{\"seq\":0,\"offset\":0,\"length\":4}\nnot json\n\n{\"seq\":1,\"offset\":4,\"length\":4}\n")
        File(dir, "frames.bin").writeBytes(ByteArray(8))
        assertEquals(RepairResult(2, 1, 0), SessionRepair.repair(dir))
        assertEquals(2, File(dir, "frames.jsonl").readLines().size)

        // Without the blob every frame is gone; nothing to trim.
        File(dir, "frames.bin").delete()
        // With no blob, neither frame can be read, so both are discarded and metadata.json records
        // 0 frames written.
        assertEquals(RepairResult(0, 2, 0), SessionRepair.repair(dir))
        assertEquals(0L, JSONObject(File(dir, "metadata.json").readText()).getJSONObject("session").getLong("frames_written"))

        // Without an index nothing is touched.
        val empty = temp.newFolder("empty")
        assertEquals(RepairResult(0, 0, 0), SessionRepair.repair(empty))
        assertFalse(File(empty, "metadata.json").exists())
    }

    @Test
    fun scannerCountsInterruptedSessionsFromTheirFiles() {
        val root = temp.newFolder("datasets")
        File(root, "b").mkdirs()
        // Blank lines are not counted, which gives two frames, and three IMU rows after the
        // header.
        File(root, "b/frames.jsonl").writeText("{}\n\n{}\n")
        File(root, "b/imu.csv").writeText("#header\n1\n2\n3\n")
        // A directory without session files is not listed.
        File(root, "not-a-session").mkdirs()
        val sessions = SessionScanner.scan(root)
        assertEquals(listOf("b"), sessions.map { it.id })
        val s = sessions.single()
        assertEquals(listOf(2L, 3L), listOf(s.frames, s.imuRows))
        assertFalse(s.complete)
        // Without metadata there is no drop rate, and the session is not complete.
        assertNull(s.dropPercent)
        assertTrue(SessionScanner.scan(File(root, "missing")).isEmpty())
    }

    @Test
    fun storageGuardStopsBelow500MiBAndWarnsBelow2GiB() {
        // Each limit belongs to the milder state: exactly STOP_BYTES is WARN, and exactly
        // WARN_BYTES is OK.
        assertEquals(
            listOf(StorageState.STOP, StorageState.WARN, StorageState.WARN, StorageState.OK),
            listOf(StorageGuard.STOP_BYTES - 1, StorageGuard.STOP_BYTES, StorageGuard.WARN_BYTES - 1, StorageGuard.WARN_BYTES)
                .map(StorageGuard::evaluate),
        )
    }
}
