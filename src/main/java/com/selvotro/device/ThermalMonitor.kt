package com.selvotro.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager

/**
 * Watches [PowerManager]'s thermal status so the HUD can warn before
 * the OS throttles/kills the recording.
 *
 * `PowerManager.getCurrentThermalStatus()` and the thermal-status listener are
 * SDK 29+, hence the lint suppression.
 */
@SuppressLint("NewApi")
class ThermalMonitor(context: Context) {

    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Written from the listener callback and read elsewhere, hence volatile.
     */
    @Volatile
    var status: ThermalStatus = ThermalStatus.UNKNOWN
        private set

    /**
     * Held in a field so stop() removes the same instance start() added.
     */
    private val listener = PowerManager.OnThermalStatusChangedListener { newStatus ->
        status = ThermalStatus.fromPlatform(newStatus)
    }

    fun start() {
        // Seed from the current status before registering, so reads between start() and the first
        // change callback don't see UNKNOWN.
        status = ThermalStatus.fromPlatform(power.currentThermalStatus)
        power.addThermalStatusListener(listener)
    }

    fun stop() {
        try {
            power.removeThermalStatusListener(listener)
        } catch (_: IllegalArgumentException) {
            /* listener was never added or already removed — nothing to do */
        }
    }
}
