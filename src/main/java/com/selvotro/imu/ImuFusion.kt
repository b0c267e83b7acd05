/*
 * Merges two separately arriving sample streams into rows timed by gyro samples, with accel values
 * estimated at each gyro instant. Both add methods append to their deque and then call drain, so
 * rows can come out of either call. Drain emits rows in gyro arrival order and stops at the first
 * gyro newer than the newest buffered accel.
 */
package com.selvotro.imu

import kotlin.collections.ArrayDeque

/**
 * Pairs gyro + accel samples on gyro's timestamps. Accel is interpolated
 * linearly. Gyro samples older than the oldest buffered accel sample are
 * discarded (counted in [discardedGyroCount]). Call [flush] to discard any
 * pending gyro samples.
 *
 * Thread-safety: this class is not synchronized. The caller (ImuSource)
 * confines it to a single sensor thread.
 */
class ImuFusion(
    private val maxAccelBuffer: Int = 256,
) {

    private val accel = ArrayDeque<ImuSample>()
    private val pendingGyro = ArrayDeque<ImuSample>()

    var discardedGyroCount: Int = 0
        private set

    val pendingGyroCount: Int get() = pendingGyro.size
    val accelBufferSize: Int get() = accel.size

    fun addAccel(sample: ImuSample): List<FusedImuRow> {
        // Equal timestamps are accepted, and an empty buffer accepts anything; a sample at 90
        // after one at 100 is rejected.
        if (accel.lastOrNull()?.timestampNs?.let { sample.timestampNs >= it } == false) {
            // Out-of-order accel sample; drop silently
            return emptyList()
        }
        accel.addLast(sample)
        // Trimming the oldest accel can leave queued gyro samples older than the new oldest, and
        // drain then counts those as discarded.
        while (accel.size > maxAccelBuffer) accel.removeFirst()
        return drain()
    }

    fun addGyro(sample: ImuSample): List<FusedImuRow> {
        // With no accel buffered yet, the gyro sample is queued rather than discarded.
        if (accel.firstOrNull()?.let { sample.timestampNs < it.timestampNs } == true) {
            discardedGyroCount++
            return emptyList()
        }
        pendingGyro.addLast(sample)
        return drain()
    }

    fun flush(): Int {
        val n = pendingGyro.size
        discardedGyroCount += n
        pendingGyro.clear()
        return n
    }

    private fun drain(): List<FusedImuRow> {
        // At least two accel samples are needed to bracket any gyro timestamp.
        if (accel.size < 2 || pendingGyro.isEmpty()) return emptyList()
        val out = ArrayList<FusedImuRow>(pendingGyro.size)
        while (pendingGyro.isNotEmpty()) {
            val g = pendingGyro.first()
            val newestAccel = accel.last()
            // Breaking here also holds back every later gyro sample, keeping output in gyro order.
            if (g.timestampNs > newestAccel.timestampNs) {
                // Future-buffer: wait for more accel.
                break
            }
            val oldestAccel = accel.first()
            if (g.timestampNs < oldestAccel.timestampNs) {
                pendingGyro.removeFirst()
                discardedGyroCount++
                continue
            }
            // On null the gyro sample stays queued for a later drain.
            val a = interpolateAt(g.timestampNs) ?: break
            pendingGyro.removeFirst()
            out.add(
                FusedImuRow(
                    timestampNs = g.timestampNs,
                    gx = g.x, gy = g.y, gz = g.z,
                    ax = a.x, ay = a.y, az = a.z,
                )
            )
        }
        return out
    }

    private fun interpolateAt(tNs: Long): ImuSample? {
        var i = 0
        // Scans accel pairs from oldest to newest and takes the first pair whose timestamps
        // enclose tNs.
        while (i < accel.size - 1) {
            val lo = accel[i]
            val hi = accel[i + 1]
            if (tNs >= lo.timestampNs && tNs <= hi.timestampNs) {
                val span = hi.timestampNs - lo.timestampNs
                // Two accel samples with the same timestamp yield the earlier one's values,
                // avoiding division by zero.
                if (span == 0L) return ImuSample(tNs, lo.x, lo.y, lo.z)
                // With lo at 100 ns (x=1.0), hi at 200 ns (x=3.0) and tNs=150, alpha is 0.5 and x
                // becomes 2.0.
                val alpha = (tNs - lo.timestampNs).toDouble() / span
                return ImuSample(
                    timestampNs = tNs,
                    x = lo.x + (hi.x - lo.x) * alpha,
                    y = lo.y + (hi.y - lo.y) * alpha,
                    z = lo.z + (hi.z - lo.z) * alpha,
                )
            }
            i++
        }
        return null
    }
}
