/*
 * Holds one immutable snapshot of recording counters, encoder pipeline depth, camera exposure and
 * thermal readings, with fields defaulting to zero, OK or UNKNOWN, and derives two values from
 * them: the dropped-frame percentage and a blur verdict.
 */
package com.selvotro

import com.selvotro.camera.BlurBudget
import com.selvotro.camera.BlurVerdict
import com.selvotro.device.ThermalStatus
import com.selvotro.io.StorageState

/** Live recording counters and device readings. */
data class LiveStats(
    val elapsedMs: Long = 0L,
    val framesWritten: Long = 0L,
    val framesDropped: Long = 0L,
    val achievedFps: Double = 0.0,
    val achievedImuRateHz: Double = 0.0,
    val imuRows: Long = 0L,
    val freeBytes: Long = 0L,
    val storageState: StorageState = StorageState.OK,
    // Encode pipeline depth.
    val encodePoolSize: Int = 0,
    val meanEncodeMs: Double = 0.0,
    val containerQueueDepth: Int = 0,
    // Camera exposure/ISO and thermal status.
    val exposureNs: Long = 0L,
    val iso: Int = 0,
    val thermal: ThermalStatus = ThermalStatus.UNKNOWN,
    // Blur budget — angular rate + predicted smear.
    val gyroRateRadPerSec: Double = 0.0,
    val blurPixels: Double = 0.0,
) {
    /**
     * Share of all frames seen that were dropped, with 0.0 when none were seen to avoid dividing
     * by zero; 990 written and 10 dropped gives 10 * 100 / 1000 = 1.0.
     */
    val dropPercent: Double
        get() = if (framesWritten + framesDropped == 0L) 0.0
        else framesDropped * 100.0 / (framesWritten + framesDropped)

    /**
     * Recomputed on each read by passing blurPixels to BlurBudget.verdict.
     */
    val blurVerdict: BlurVerdict get() = BlurBudget.verdict(blurPixels)
}
