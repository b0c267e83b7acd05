/*
 * Shows a frame rate as its bare decimal number, so 30 becomes "30".
 */
package com.selvotro.ui

internal object FpsLabel : (Int) -> String {
    override fun invoke(fps: Int): String = fps.toString()
}
