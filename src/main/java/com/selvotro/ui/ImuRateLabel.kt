/*
 * Formats a rate with a unit suffix, so 200 becomes "200 Hz".
 */
package com.selvotro.ui

internal object ImuRateLabel : (Int) -> String {
    override fun invoke(rateHz: Int): String = "$rateHz Hz"
}
