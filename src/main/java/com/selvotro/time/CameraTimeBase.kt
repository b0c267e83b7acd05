package com.selvotro.time

/**
 * How a camera timestamp relates to the IMU's monotonic clock.
 *
 * When the camera reports
 * CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME, the timestamp is
 * already on the elapsedRealtimeNanos base. Otherwise a two-clock-sample delta
 * is used. Both cases still leave an UNCALIBRATED residual camera-to-IMU
 * latency; see [TimeSync].
 */
enum class CameraTimeBase {
    /** SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME: same base as IMU, no correction. */
    REALTIME,

    /** UNKNOWN source: corrected by sampling both clocks back to back. */
    UNKNOWN,
}
