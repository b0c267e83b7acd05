package com.selvotro.camera

import kotlin.math.abs

/**
 * Offers a bounded set of capture resolutions and selects the default closest to VGA.
 */
object CaptureSizeSelector {
    /**
     * Area band is 153,600 to 1,228,800 pixels, inclusive at both ends.
     */
    const val MIN_AREA = 640 * 240
    const val MAX_AREA = 1280 * 960

    private val VGA = CaptureSize(640, 480)

    /**
     * Empty input gives an empty list; otherwise the result is never empty.
     */
    fun offer(supported: List<CaptureSize>): List<CaptureSize> {
        if (supported.isEmpty()) return emptyList()
        val inBand = supported.distinct().filter { it.area in MIN_AREA..MAX_AREA }
        if (inBand.isNotEmpty()) return inBand.sortedBy { it.area }
        // Fall back to the smallest reported size rather than offering nothing.
        return listOf(supported.distinct().minByOrNull { it.area }!!)
    }

    /**
     * Returns null only for empty input; ties on distance from VGA area fall to aspect, then
     * smaller area.
     */
    fun default(supported: List<CaptureSize>): CaptureSize? =
        offer(supported).minWithOrNull(
            compareBy(
                { abs(it.area - VGA.area) },
                { abs(it.aspect - VGA.aspect) },
                { it.area },
            )
        )

    fun nearest(supported: List<CaptureSize>, target: CaptureSize): CaptureSize? =
        supported.minWithOrNull(
            compareBy(
                { abs(it.area - target.area) },
                { abs(it.aspect - target.aspect) },
                { it.area },
            )
        )
}
