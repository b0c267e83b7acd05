package com.selvotro.io

import java.io.File

/** Summary of one recorded session. */
data class SessionSummary(
    val id: String,
    val dir: File,
    /** False when metadata.json is missing (the counts below then come from the data files) or Repair wrote it. */
    val complete: Boolean,
    val frames: Long,
    val imuRows: Long,
    val bytes: Long,
    val durationMs: Long,
    /** Dropped-frame percentage out of written plus dropped frames, or null when metadata.json is missing. */
    val dropPercent: Double?,
    val device: String?,
)
