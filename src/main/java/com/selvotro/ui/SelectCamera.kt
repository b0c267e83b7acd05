/*
 * Forwards a chosen CameraSummary to the view model, passing only its id, not the whole summary.
 */
package com.selvotro.ui

import com.selvotro.camera.CameraSummary

internal class SelectCamera(private val vm: RecorderViewModel) : (CameraSummary) -> Unit {
    override fun invoke(camera: CameraSummary) = vm.selectCamera(camera.id)
}
