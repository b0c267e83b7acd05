package com.selvotro.camera

/** An advertised auto-exposure target frame-rate range, in frames per second. */
data class FpsRange(val lower: Int, val upper: Int)
