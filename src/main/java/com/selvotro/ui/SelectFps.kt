/*
 * Forwards a chosen frame-rate integer straight to the view model's selectFps.
 */
package com.selvotro.ui

internal class SelectFps(private val vm: RecorderViewModel) : (Int) -> Unit {
    override fun invoke(fps: Int) = vm.selectFps(fps)
}
