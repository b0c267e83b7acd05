package com.selvotro.io

import java.util.Locale

/** Helpers for writing CSV rows in the EuRoC Micro-Aerial Vehicle dataset layout. */
object EurocFormat {
    /** Locale-independent float format used for every numeric column. */
    private const val FLOAT_FORMAT = "%.9f"

    /** EuRoC MAV dataset IMU column header. */
    const val IMU_HEADER = "#timestamp [ns],w_RS_S_x [rad s^-1],w_RS_S_y [rad s^-1],"+
        "w_RS_S_z [rad s^-1],a_RS_S_x [m s^-2],a_RS_S_y [m s^-2],a_RS_S_z [m s^-2]"

    /** Formats one IMU row: timestamp, gyro x/y/z, then accelerometer x/y/z. */
    fun imuRow(
        timestampNs: Long,
        gx: Double, gy: Double, gz: Double,
        ax: Double, ay: Double, az: Double,
    ): String {
        val sb = StringBuilder(128)
        // The timestamp is written as integer nanoseconds with no decimal formatting.
        sb.append(timestampNs)
        sb.append(',').append(f(gx))
        sb.append(',').append(f(gy))
        sb.append(',').append(f(gz))
        sb.append(',').append(f(ax))
        sb.append(',').append(f(ay))
        sb.append(',').append(f(az))
        return sb.toString()
    }

    /**
     * Locale.ROOT keeps the decimal separator '.', since a comma would split CSV columns. For
     * example, 0.5 becomes "0.500000000".
     */
    private fun f(v: Double): String = String.format(Locale.ROOT, FLOAT_FORMAT, v)
}
