package com.selvotro.config

import com.selvotro.camera.ExposureMode

/**
 * User-selectable recording parameters.
 */
data class RecordingConfig(
    val cameraId: String? = null,
    val width: Int = 640,
    val height: Int = 480,
    val fps: Int = 30,
    /** JPEG quality 0..100. Only used when [encoding] == JPEG. */
    val jpegQuality: Int = 90,
    val colorMode: ColorMode = ColorMode.COLOR,
    val imuRateHz: Int = 200,
    val encoding: FrameEncoding = FrameEncoding.JPEG,
    /** Exposure strategy for this session. See [ExposureMode]. */
    val exposureMode: ExposureMode = ExposureMode.AutoLocked,
) {
    /** Target frame duration in nanoseconds (1e9 / fps). */
    val frameDurationNs: Long get() = if (fps <= 0) 0 else 1_000_000_000L / fps

    /**
     * Bounded in-memory frame queue capacity. A small queue backpressures the
     * camera when encoders can't keep up, preventing silent RAM blow-up.
     */
    val frameQueueCapacity: Int get() = 8

    /** Approx bytes per frame at this size (used to warn about long recordings). */
    val estimatedBytesPerFrame: Int get() {
        val pixels = width * height
        // Rough empirical bits/pixel at the quality tiers.
        val bpp = when {
            // PNG is checked first, so jpegQuality never affects PNG estimates.
            encoding == FrameEncoding.PNG -> 8.0
            jpegQuality >= 95 -> 3.4
            jpegQuality >= 90 -> 2.1
            jpegQuality >= 85 -> 1.5
            else -> 1.1
        }
        // Grayscale keeps a multiplier of 1.0, and colour scales the estimate up by 1.6 for JPEG
        // or 1.5 for PNG.
        val colorMul = if (colorMode == ColorMode.COLOR) {
            if (encoding != FrameEncoding.PNG) 1.6 else 1.5
        } else {
            1.0
        }
        // For 640x480 JPEG at quality 90 in colour, 307200 * 2.1 * 1.6 / 8 gives 129024 bytes; at
        // 30 fps that is about 232.2 MB per minute.
        return (pixels * bpp * colorMul / 8.0).toInt()
    }

    /** Estimated MB per minute of video. */
    val estimatedMbPerMinute: Double
        get() = estimatedBytesPerFrame.toDouble() * fps * 60.0 / 1_000_000.0

    /**
     * ImageReader buffering depth. Small (backpressure) so the platform can
     * never queue more frames than we are willing to hold.
     */
    val imageReaderMaxImages: Int get() = 6

    /** Number of dedicated background encode threads. */
    val encodePoolSize: Int
        get() = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)
}
