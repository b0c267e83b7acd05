package com.selvotro.ui.components

/** Carries the camera buffer geometry and target rotation across threads. */
internal class PreviewParams(
    @Volatile var bufferWidth: Int,
    @Volatile var bufferHeight: Int,
    @Volatile var rotation: Int,
)
