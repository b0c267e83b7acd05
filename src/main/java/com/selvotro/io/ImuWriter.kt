package com.selvotro.io

import com.selvotro.imu.FusedImuRow
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.atomic.AtomicLong

/**
 * Appends fused IMU rows to imu.csv in EuRoC layout, below the header SessionWriter.createTree
 * wrote. Written from the IMU thread; [rowsWritten] may be read from any thread.
 */
class ImuWriter(file: File) {

    private val out = BufferedWriter(FileWriter(file, /* append = */ true), 64 * 1024)
    private val rows = AtomicLong(0)
    private var closed = false

    val rowsWritten: Long get() = rows.get()

    /** Rows that reach the writer after [close] (the IMU thread drains late) are dropped. */
    @Synchronized
    fun write(row: FusedImuRow) {
        if (closed) return
        out.write(EurocFormat.imuRow(row.timestampNs, row.gx, row.gy, row.gz, row.ax, row.ay, row.az))
        out.newLine()
        rows.incrementAndGet()
    }

    @Synchronized
    fun close() {
        closed = true
        out.close()
    }
}
