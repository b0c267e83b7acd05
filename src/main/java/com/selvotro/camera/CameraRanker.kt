package com.selvotro.camera

/**
 * Ranks cameras from their characteristics.
 *
 * Criteria, in order:
 *   1. facing
 *   2. higher hardware level rank
 *   3. larger active sensor area
 *   4. id as the deterministic tiebreak
 */
object CameraRanker {

    /**
     * Negated keys sort descending under compareBy, so higher level rank and larger area come
     * first; id keeps equal cameras in a fixed order.
     */
    fun rank(cameras: List<CameraSummary>): List<CameraSummary> =
        cameras.sortedWith(
            compareBy(
                { it.facing.ordinal },          // facing order
                { -it.hardwareLevel.rank },     // higher level first
                { -it.activeArray.area },       // larger array first
                { it.id },                      // deterministic tiebreak
            )
        )

    /** Default selection: the first camera in ranked order, or null if there is none. */
    fun default(cameras: List<CameraSummary>): CameraSummary? = rank(cameras).firstOrNull()
}
