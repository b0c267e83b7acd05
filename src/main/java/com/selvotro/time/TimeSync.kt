package com.selvotro.time

/**
 * Correction needed to place camera timestamps on the IMU clock base.
 *
 * IMU timestamps are on the SystemClock.elapsedRealtimeNanos() base. The base
 * of Camera2 frame timestamps is reported by SENSOR_INFO_TIMESTAMP_SOURCE:
 *
 *   REALTIME — already elapsedRealtimeNanos, offset = 0.
 *   UNKNOWN  — corrected by the difference between elapsedRealtimeNanos and
 *              uptimeNanos sampled back to back.
 *
 * IMPORTANT — calibration scope. This offset is only the CLOCK-BASE correction.
 * A residual, per-device CONSTANT latency between camera and IMU remains, which
 * requires calibration (e.g. Kalibr camera-IMU time calibration).
 * [isHardwareSynchronised] only means both streams share a clock base — NOT
 * that they are aligned in time.
 */
class TimeSync(
    val base: CameraTimeBase,
    val snapshot: ClockSnapshot,
) {
    /** Nanoseconds to add to a camera timestamp to land on the IMU clock base. */
    val offsetNs: Long = when (base) {
        CameraTimeBase.REALTIME -> 0L
        // The delta is fixed at snapshot time. Example: elapsedRealtime 5_000_000_000 and uptime
        // 3_500_000_000 give an offset of 1_500_000_000. Deep sleep after the snapshot is not
        // reflected.
        CameraTimeBase.UNKNOWN ->
            snapshot.elapsedRealtimeNs - snapshot.uptimeNs
    }

    /**
     * True when both streams share the SAME clock base, so no per-frame
     * correction is needed. This does NOT mean the streams are time-aligned —
     * only that their timestamps are comparable without a clock-base offset.
     * A constant camera-to-IMU latency still has to be calibrated separately.
     */
    val isHardwareSynchronised: Boolean = base == CameraTimeBase.REALTIME

    /** Correction method actually used — recorded verbatim in metadata.json. */
    val correctionMethod: String = when (base) {
        CameraTimeBase.REALTIME -> "none"
        CameraTimeBase.UNKNOWN -> "elapsedRealtimeNanos-uptimeNanos"
    }

    /**
     * Plain Long addition. With REALTIME the timestamp is returned unchanged.
     */
    fun cameraToImuNs(cameraTsNs: Long): Long = cameraTsNs + offsetNs

    companion object {
        /** CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME */
        private const val SOURCE_REALTIME = 1

        fun fromTimestampSource(source: Int?, snapshot: ClockSnapshot): TimeSync {
            val base = when (source) {
                // A null source, or any value other than 1, falls back to UNKNOWN and the
                // uptime-based correction.
                SOURCE_REALTIME -> CameraTimeBase.REALTIME
                else -> CameraTimeBase.UNKNOWN
            }
            return TimeSync(base, snapshot)
        }
    }
}
