/*
 * Holds one gyro reading paired with accel values at its timestamp.
 */
package com.selvotro.imu

data class FusedImuRow(
    val timestampNs: Long,
    val gx: Double,
    val gy: Double,
    val gz: Double,
    val ax: Double,
    val ay: Double,
    val az: Double,
)
