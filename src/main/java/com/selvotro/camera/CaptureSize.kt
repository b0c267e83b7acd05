package com.selvotro.camera

/** Width/height pair. Aspect ratio is 0.0 when the height is 0. */
data class CaptureSize(val width: Int, val height: Int) {
    val area: Int get() = width * height
    /**
     * For example, 1920x1080 gives an aspect of about 1.78.
     */
    val aspect: Double get() = if (height == 0) 0.0 else width.toDouble() / height
    val label: String get() = "${width}x${height}"
}
