package com.selvotro.io

/** Timing and counters for one recording session. */
data class SessionStats(
    val startWallClockMs: Long,
    val stopWallClockMs: Long,
    val durationMs: Long,
    val framesWritten: Long,
    val framesDropped: Long,
    val imuSamplesWritten: Long,
    val imuSamplesDiscarded: Long,
)
