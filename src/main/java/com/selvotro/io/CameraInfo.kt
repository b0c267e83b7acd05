package com.selvotro.io

/**
 * Camera metadata that isn't an IMU sample and isn't an image: sensor
 * intrinsics, what the driver actually applied, the achieved capture rate.
 */
data class CameraInfo(
    val cameraId: String,
    val hardwareLevel: String,
    val timestampSource: String,
    val activeArrayWidth: Int,
    val activeArrayHeight: Int,
    val focalLengthMm: Double,
    val sensorWidthMm: Double,
    val sensorHeightMm: Double,
    val rollingShutterSkewNs: Long,
    val oisDisabled: Boolean,
    val eisDisabled: Boolean,
    val aeLocked: Boolean,
    val awbLocked: Boolean,
    val focusModeApplied: String,
    val achievedFps: Double,
    val aeLockMethod: String = "unknown",
    val exposureMode: String = "auto-locked",
)
