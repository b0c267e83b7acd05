package com.selvotro.camera

/** Physical width/height pair in millimetres. */
data class SizeMm(val width: Double, val height: Double)
