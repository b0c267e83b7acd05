/*
 * Turns a CaptureSize into display text by returning its label unchanged.
 */
package com.selvotro.ui

import com.selvotro.camera.CaptureSize

internal object CaptureSizeLabel : (CaptureSize) -> String {
    override fun invoke(size: CaptureSize): String = size.label
}
