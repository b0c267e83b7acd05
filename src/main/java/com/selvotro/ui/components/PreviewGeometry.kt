/*
 * Derives the preview rotation, then uses it to get the shown aspect ratio and the scale that fits
 * the rotated buffer inside a view.
 */
package com.selvotro.ui.components

import kotlin.math.min

object PreviewGeometry {
    /**
     * Front cameras add the display rotation and back ones subtract it: sensor 90, display 270,
     * back gives (90 - 270 + 360) % 360 = 180.
     */
    fun rotationDegrees(sensorOrientation: Int, displayRotationDegrees: Int, frontFacing: Boolean): Int =
        if (frontFacing) (sensorOrientation + displayRotationDegrees) % 360
        else (sensorOrientation - displayRotationDegrees + 360) % 360

    fun displayedAspect(bufferWidth: Int, bufferHeight: Int, rotation: Int): Float =
        if (bufferWidth <= 0 || bufferHeight <= 0) 4f / 3f
        else if (rotation % 180 == 0) bufferWidth.toFloat() / bufferHeight
        else bufferHeight.toFloat() / bufferWidth

    fun fitScale(viewW: Int, viewH: Int, bufferWidth: Int, bufferHeight: Int, rotation: Int): Float {
        if (viewW <= 0 || viewH <= 0 || bufferWidth <= 0 || bufferHeight <= 0) return 0f
        val displayedW = if (rotation % 180 == 0) bufferWidth else bufferHeight
        val displayedH = if (rotation % 180 == 0) bufferHeight else bufferWidth
        // The smaller ratio keeps the whole buffer visible and leaves spare room on the other
        // axis.
        return min(viewW.toFloat() / displayedW, viewH.toFloat() / displayedH)
    }
}
