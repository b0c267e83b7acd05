/*
 * Holds an immutable snapshot of screen state (permissions, service state, recording config, free
 * storage) and derives everything else on each access, with no caching. A copy with changed fields
 * therefore yields fresh phase, options and notes at once. Camera-dependent values fall back to
 * empty lists, false or a default range when no camera is active.
 */
package com.selvotro.ui

import com.selvotro.ServiceState
import com.selvotro.camera.CameraSummary
import com.selvotro.camera.CaptureSize
import com.selvotro.camera.CaptureSizeSelector
import com.selvotro.camera.ExposureMode
import com.selvotro.camera.FpsRangeSelector
import com.selvotro.config.ColorMode
import com.selvotro.config.FrameEncoding
import com.selvotro.config.RecordingConfig

data class UiState(
    val hasPermissions: Boolean = false,
    val service: ServiceState = ServiceState(),
    val config: RecordingConfig = RecordingConfig(),
    val rotationOverride: Int? = null,
    val freeBytes: Long = 0L,
    val busy: String? = null,
) {
    /**
     * Checks run in priority order: missing permissions beat everything, and recording wins over a
     * set error, so a recording session with an error still reports RECORDING.
     */
    val phase: Phase
        get() = when {
            !hasPermissions -> Phase.PERMISSIONS
            service.isRecording -> Phase.RECORDING
            service.error != null -> Phase.ERROR
            service.cameraReady -> Phase.READY
            else -> Phase.PREPARING
        }

    val activeCamera: CameraSummary? get() = service.activeCamera

    /**
     * No active camera gives the selector an empty list.
     */
    val sizeOptions: List<CaptureSize>
        get() = CaptureSizeSelector.offer(activeCamera?.yuvSizes.orEmpty())

    val fpsOptions: List<Int>
        get() = FpsRangeSelector.offeredRates(
            activeCamera?.fpsRanges?.map { it.lower to it.upper }.orEmpty()
        )

    /**
     * The == true turns a null camera into false.
     */
    val supportsManualExposure: Boolean
        get() = activeCamera?.let { it.hasManualSensor && it.exposureRangeNs != null } == true

    /**
     * Falls back to 1 ms through 33 ms when the camera reports no range.
     */
    val exposureRangeNs: LongRange
        get() = activeCamera?.exposureRangeNs ?: (1_000_000L..33_000_000L)

    val isManualExposure: Boolean get() = config.exposureMode is ExposureMode.Manual

    val estimatedMinutesRemaining: Double
        get() {
            val perMinute = config.estimatedMbPerMinute
            // Guards against dividing by zero or a negative rate.
            if (perMinute <= 0.0) return 0.0
            // 600,000,000 free bytes at 120 MB per minute gives 600 / 120 = 5.0 minutes.
            return freeBytes / 1_000_000.0 / perMinute
        }

    val colorNote: String?
        get() = if (config.colorMode == ColorMode.COLOR) {
            "Colour costs roughly 1.6x the bytes per frame. Visual-inertial " +
                "front-ends convert to grey anyway, so grayscale is the cheaper " +
                "choice if the data is only ever going into a tracker."
        } else {
            null
        }

    val encodingWarning: String?
        get() = if (config.encoding == FrameEncoding.PNG) {
            "PNG encodes roughly 20x slower than JPEG and cannot sustain " +
                "${config.fps} fps. Expect heavy frame drops."
        } else {
            null
        }
}
