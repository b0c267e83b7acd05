package com.selvotro.ui

/**
 * Where in its lifecycle the screen is.
 */
enum class Phase {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    PERMISSIONS,
    PREPARING,
    READY,
    RECORDING,
    ERROR,
}
