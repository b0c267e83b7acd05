/*
 * Keeps manual exposure within device limits and rescales ISO inversely with exposure time, so
 * brightness holds when the exposure time changes.
 */
package com.selvotro.camera

import kotlin.math.roundToInt

object ExposureAdvisor {

    fun clampExposure(ns: Long, range: LongRange): Long =
        ns.coerceIn(range.first, range.last)

    /** Reproduce [currentIso]/[currentNs] brightness when switching to a new exposure time. */
    fun matchBrightness(
        currentNs: Long,
        currentIso: Int,
        targetNs: Long,
        isoRange: IntRange,
    ): ExposureMode.Manual {
        if (currentNs <= 0 || targetNs <= 0) {
            return ExposureMode.Manual(targetNs, currentIso)
        }
        // Example: ISO 400 at 10 ms moved to 20 ms gives 400·10/20 = 200 before clamping to
        // isoRange.
        val matched = (currentIso.toDouble() * currentNs / targetNs).roundToInt()
        return ExposureMode.Manual(targetNs, matched.coerceIn(isoRange.first, isoRange.last))
    }
}
