package com.selvotro.io

/** The IMU sensors a session used and the rate it achieved, for metadata.json. */
data class ImuInfo(
    val accelName: String,
    val accelVendor: String,
    val accelResolution: Float,
    val accelMaxRange: Float,
    val gyroName: String,
    val gyroVendor: String,
    val gyroResolution: Float,
    val gyroMaxRange: Float,
    val requestedRateHz: Int,
    val achievedRateHz: Double,
    val highRatePermissionGranted: Boolean,
)
