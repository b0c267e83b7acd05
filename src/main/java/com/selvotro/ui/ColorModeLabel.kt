/*
 * Returns a ColorMode's label property as its display text.
 */
package com.selvotro.ui

import com.selvotro.config.ColorMode

internal object ColorModeLabel : (ColorMode) -> String {
    override fun invoke(mode: ColorMode): String = mode.label
}
