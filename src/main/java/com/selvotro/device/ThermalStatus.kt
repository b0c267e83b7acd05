package com.selvotro.device

/** Device thermal state surfaced to the HUD. */
enum class ThermalStatus(val label: String, val isConcerning: Boolean) {
    NONE("normal", false),
    LIGHT("light", false),
    /**
     * Warnings start at MODERATE. UNKNOWN is not concerning, so an unmapped value raises no
     * warning.
     */
    MODERATE("moderate", true),
    SEVERE("severe", true),
    CRITICAL("critical", true),
    EMERGENCY("emergency", true),
    SHUTDOWN("shutdown", true),
    UNKNOWN("unknown", false);

    companion object {
        /**
         * Maps [android.os.PowerManager]'s THERMAL_STATUS_* integers to our enum.
         * Unknown values (e.g. a new status added in a future SDK) map to UNKNOWN
         * rather than throwing.
         */
        fun fromPlatform(value: Int): ThermalStatus = when (value) {
            // These integers follow PowerManager's THERMAL_STATUS_NONE through
            // THERMAL_STATUS_SHUTDOWN constants, 0 to 6.
            0 -> NONE
            1 -> LIGHT
            2 -> MODERATE
            3 -> SEVERE
            4 -> CRITICAL
            5 -> EMERGENCY
            6 -> SHUTDOWN
            else -> UNKNOWN
        }
    }
}
