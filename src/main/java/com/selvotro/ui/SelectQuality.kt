/*
 * Hands a chosen QualityChoice unchanged to the view model's selectQuality.
 */
package com.selvotro.ui

internal class SelectQuality(private val vm: RecorderViewModel) : (QualityChoice) -> Unit {
    override fun invoke(choice: QualityChoice) = vm.selectQuality(choice)
}
