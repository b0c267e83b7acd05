package com.selvotro.camera

import kotlin.math.abs

/**
 * Motion-blur budget from angular rate and exposure time.
 *
 * Smear is estimated as:
 *   angular_rate [rad/s] * exposure_time [s] * focal_length [px]
 *
 * giving blur in pixels.
 */
object BlurBudget {

    /** >= this many pixels of estimated smear = 'likely blurred'. */
    const val BLURRED_PX = 3.0

    /** >= this many pixels = 'soft'. */
    const val SOFT_PX = 1.5

    /**
     * @param focalMm focal length in mm
     * @param sensorWidthMm physical sensor width in mm
     * @param imageWidthPx image width in px
     * @return focal length in px
     */
    fun focalLengthPx(focalMm: Double, sensorWidthMm: Double, imageWidthPx: Int): Double {
        // Non-positive input yields 0.0, which smearPixels turns into zero smear, so the verdict
        // is SHARP.
        if (focalMm <= 0 || sensorWidthMm <= 0 || imageWidthPx <= 0) return 0.0
        val pxPitch = sensorWidthMm / imageWidthPx
        // Example: a 4 mm lens on a 6.4 mm sensor that is 4000 px wide gives a 0.0016 mm pitch and
        // a 2500 px focal length.
        return focalMm / pxPitch
    }

    /** Estimated motion smear in pixels for a single frame. */
    fun smearPixels(angularRateRadPerSec: Double, exposureNs: Long, focalPx: Double): Double {
        if (exposureNs <= 0 || focalPx <= 0) return 0.0
        val exposureSec = exposureNs / 1_000_000_000.0
        return abs(angularRateRadPerSec) * exposureSec * focalPx
    }

    /**
     * BLURRED is tested first because its threshold is the higher one.
     */
    fun verdict(smearPx: Double): BlurVerdict = when {
        smearPx >= BLURRED_PX -> BlurVerdict.BLURRED
        smearPx >= SOFT_PX -> BlurVerdict.SOFT
        else -> BlurVerdict.SHARP
    }
}
