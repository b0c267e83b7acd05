/*
 * Ranks hardware levels numerically, from UNKNOWN at 0 to LEVEL_3 at 5.
 */
package com.selvotro.camera

enum class HardwareLevel(val rank: Int) {
    UNKNOWN(0), LEGACY(1), EXTERNAL(2), LIMITED(3), FULL(4), LEVEL_3(5),
}
