/*
 * Hands a chosen ColorMode directly to the view model's selectColorMode.
 */
package com.selvotro.ui

import com.selvotro.config.ColorMode

internal class SelectColorMode(private val vm: RecorderViewModel) : (ColorMode) -> Unit {
    override fun invoke(mode: ColorMode) = vm.selectColorMode(mode)
}
