package com.selvotro

import com.selvotro.camera.CameraSummary

/** Snapshot of service state. */
data class ServiceState(
    val cameraReady: Boolean = false,
    val isRecording: Boolean = false,
    val stats: LiveStats = LiveStats(),
    val cameras: List<CameraSummary> = emptyList(),
    val activeCamera: CameraSummary? = null,
    val capabilityReport: String = "",
    val stabilisationDisabled: Boolean = true,
    val sensorOrientation: Int = 90,
    /** How AE lock is being achieved; "pending" until known. */
    val aeLockMethod: String = "pending",
    /** Last error message, or null if none. */
    val error: String? = null,
)
