/*
 * Forwards a chosen rate integer unchanged to the view model's selectImuRate.
 */
package com.selvotro.ui

internal class SelectImuRate(private val vm: RecorderViewModel) : (Int) -> Unit {
    override fun invoke(rateHz: Int) = vm.selectImuRate(rateHz)
}
