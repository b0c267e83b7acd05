/*
 * Passes a chosen CaptureSize, whole, to the view model's selectSize.
 */
package com.selvotro.ui

import com.selvotro.camera.CaptureSize

internal class SelectCaptureSize(private val vm: RecorderViewModel) : (CaptureSize) -> Unit {
    override fun invoke(size: CaptureSize) = vm.selectSize(size)
}
