/*
 * Holds one timestamped three-axis reading from either sensor.
 */
package com.selvotro.imu

data class ImuSample(
    val timestampNs: Long,
    val x: Double,
    val y: Double,
    val z: Double,
)
