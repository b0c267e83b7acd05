package com.selvotro.ui.theme

import androidx.compose.ui.graphics.Color

// Status colors. Same (non-dynamic) values in light and dark.
object StatusColors {
    /**
     * Alpha byte FF keeps every status color fully opaque.
     */
    val record = Color(0xFF2E7D32)
    val stop = Color(0xFFC62828)
    val recording = Color(0xFFFF5252)
    val idle = Color(0xFF7A8290)
    val warn = Color(0xFFFFB74D)
    val ok = Color(0xFF66BB6A)
}
