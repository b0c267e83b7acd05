package com.selvotro.time

/**
 * A triple-clock snapshot taken at a single moment.
 *
 * wallClockMs        — human-readable start marker only
 * elapsedRealtimeNs  — monotonic; INCLUDES deep-sleep time; IMU clock base
 * uptimeNs           — monotonic; EXCLUDES deep-sleep
 *
 * wallClockMs is not used for offset computation.
 */
data class ClockSnapshot(
    val wallClockMs: Long,
    val elapsedRealtimeNs: Long,
    val uptimeNs: Long,
)
