package com.selvotro.camera

/** Exposure modes. Defaults to [AutoLocked]. */
sealed interface ExposureMode {
    /** Auto-exposure locked. */
    data object AutoLocked : ExposureMode

    /**
     * Values are not range-checked here; ExposureAdvisor clamps them.
     */
    data class Manual(val exposureNs: Long, val iso: Int) : ExposureMode

    companion object {
        /** The default exposure mode ([AutoLocked]). */
        fun default(): ExposureMode = AutoLocked
    }
}
