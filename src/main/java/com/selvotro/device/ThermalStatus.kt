package com.selvotro.device

import android.os.PowerManager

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
            PowerManager.THERMAL_STATUS_NONE -> NONE
            PowerManager.THERMAL_STATUS_LIGHT -> LIGHT
            PowerManager.THERMAL_STATUS_MODERATE -> MODERATE
            PowerManager.THERMAL_STATUS_SEVERE -> SEVERE
            PowerManager.THERMAL_STATUS_CRITICAL -> CRITICAL
            PowerManager.THERMAL_STATUS_EMERGENCY -> EMERGENCY
            PowerManager.THERMAL_STATUS_SHUTDOWN -> SHUTDOWN
            else -> UNKNOWN
        }
    }
}
