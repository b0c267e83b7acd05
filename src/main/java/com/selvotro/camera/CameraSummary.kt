package com.selvotro.camera

/**
 * Capabilities of one camera ID, with physical values in mm, diopters and nanoseconds.
 */
data class CameraSummary(
    val id: String,
    val facing: Facing,
    val hardwareLevel: HardwareLevel,
    val timestampSource: TimestampSource,
    val sensorOrientation: Int,
    val activeArray: CaptureSize,
    val physicalSizeMm: SizeMm,
    val focalLengthsMm: List<Double>,
    val yuvSizes: List<CaptureSize>,
    val fpsRanges: List<FpsRange>,
    val hasManualSensor: Boolean,
    val exposureRangeNs: LongRange?,
    val isoRange: IntRange?,
    val oisAvailable: Boolean,
    val eisAvailable: Boolean,
    val afModes: List<Int>,
    val minFocusDistanceDiopters: Float,
    /** True when this camera ID is a logical multi-camera. */
    val isLogicalMultiCamera: Boolean,
) {
    /**
     * Takes the longest listed focal length; an empty list yields 0.0 rather than null.
     */
    val primaryFocalLengthMm: Double get() = focalLengthsMm.maxOrNull() ?: 0.0

    val label: String
        get() = buildString {
            append("Camera ").append(id)
            append(" (").append(facing.name.lowercase())
            append(", ").append(hardwareLevel.name)
            append(")")
        }
}
