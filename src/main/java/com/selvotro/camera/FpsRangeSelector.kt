package com.selvotro.camera

import kotlin.math.abs

object FpsRangeSelector {
    /**
     * Returns null only for an empty list; otherwise always an advertised range, which may not
     * reach desired.
     */
    fun select(available: List<Pair<Int, Int>>, desired: Int): Pair<Int, Int>? {
        if (available.isEmpty()) return null
        // 1. Exact pinned range [fps, fps] if advertised.
        available.firstOrNull { it.first == desired && it.second == desired }?.let { return it }
        // 2. Fixed ranges: closest upper bound to desired; prefer the higher bound on ties.
        val fixed = available.filter { it.first == it.second }
        if (fixed.isNotEmpty()) {
            // Desired 30 with [24,24] and [36,36]: both are 6 away, so [36,36] wins.
            return fixed
                .sortedWith(compareBy({ abs(it.second - desired) }, { -it.second }))
                .first()
        }
        // 3. Variable ranges ending at desired; highest lower bound wins.
        val endingAtDesired = available.filter { it.second == desired }
        if (endingAtDesired.isNotEmpty()) {
            // Never null here because the filtered list is non-empty.
            return endingAtDesired.maxByOrNull { it.first }
        }
        // 4. Highest upper bound, then tightest range; report actual, never fail.
        return available
            .sortedWith(compareBy({ -it.second }, { it.second - it.first }))
            .first()
    }

    /** Minimum rate offered by the UI. */
    const val MIN_OFFERED_FPS = 10

    /**
     * Sorted ascending list of frame rates to offer in the UI: the upper bound of every range the
     * camera advertises, de-duplicated, keeping only rates >= [MIN_OFFERED_FPS].
     */
    fun offeredRates(available: List<Pair<Int, Int>>): List<Int> =
        available.map { it.second }
            .filter { it >= MIN_OFFERED_FPS }
            .distinct()
            .sorted()
}
