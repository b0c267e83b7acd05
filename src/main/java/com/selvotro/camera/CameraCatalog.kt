/*
 * Reads the platform camera list into summary records and then writes those records out as a JSON
 * report string. load asks CameraManager for the ids and calls summarise for each one to read its
 * CameraCharacteristics. Any camera whose query throws is dropped from the result. Keys missing
 * from a camera's characteristics become defaults (empty lists, zero sizes, UNKNOWN or EXTERNAL
 * enums, null ranges) rather than failures. toJson then writes each summary as one object inside a
 * cameras array under a fixed report tag, and the object keeps no state between calls.
 */
package com.selvotro.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import com.selvotro.io.Json
import com.selvotro.io.JsonObj

/**
 * Builds the [CameraSummary] list from CameraManager and serialises it as the device report.
 */
object CameraCatalog {

    /**
     * The result keeps the order of cameraIdList; sorting is left to callers such as CameraRanker.
     */
    fun load(manager: CameraManager): List<CameraSummary> {
        val ids = try {
            manager.cameraIdList
        } catch (e: CameraAccessException) {
            // If the id list itself can't be read, the whole result is empty instead of the
            // exception propagating.
            return emptyList()
        }
        // mapNotNull keeps only cameras whose characteristics loaded, so three ids where one
        // throws give two summaries.
        return ids.mapNotNull { id ->
            try {
                summarise(id, manager.getCameraCharacteristics(id))
            } catch (e: CameraAccessException) {
                null // camera can't be queried — skip it
            } catch (e: IllegalArgumentException) {
                // An id the manager rejects as unknown is skipped the same way as an inaccessible
                // camera.
                null
            }
        }
    }

    private fun summarise(id: String, c: CameraCharacteristics): CameraSummary {
        // The stream configuration map may be absent, in which case the YUV size list falls back
        // to empty.
        val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val yuv = map?.getOutputSizes(ImageFormat.YUV_420_888)
            ?.map { CaptureSize(it.width, it.height) } ?: emptyList()
        val fps = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.map { FpsRange(it.lower, it.upper) }.orEmpty()
        // Capabilities are turned into a set once, then checked twice: for manual sensor here and
        // for logical multi-camera below.
        val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.toSet().orEmpty()
        // Manual sensor support decides whether the exposure and ISO ranges are read at all;
        // without it both stay null.
        val manualSensor = caps.any { it == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR }

        return CameraSummary(
            id = id,
            facing = when (c.get(CameraCharacteristics.LENS_FACING)) {
                // A missing or other value counts as external.
                CameraMetadata.LENS_FACING_BACK -> Facing.BACK
                CameraMetadata.LENS_FACING_FRONT -> Facing.FRONT
                else -> Facing.EXTERNAL
            },
            hardwareLevel = when (c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) {
                // Platform levels map one to one onto HardwareLevel; a missing or unrecognised
                // value becomes UNKNOWN.
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> HardwareLevel.LEGACY
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> HardwareLevel.LIMITED
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> HardwareLevel.FULL
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> HardwareLevel.LEVEL_3
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> HardwareLevel.EXTERNAL
                else -> HardwareLevel.UNKNOWN
            },
            timestampSource = when (c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)) {
                // Only REALTIME is recognised; any other source value, or a missing key, becomes
                // UNKNOWN.
                CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> TimestampSource.REALTIME
                else -> TimestampSource.UNKNOWN
            },
            sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90,
            activeArray = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).let {
                // A missing active array gives a 0 by 0 size rather than null.
                CaptureSize(it?.width() ?: 0, it?.height() ?: 0)
            },
            physicalSizeMm = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).let {
                // The Float millimetre sizes are widened to Double, and a missing size gives 0.0
                // by 0.0.
                SizeMm(it?.width?.toDouble() ?: 0.0, it?.height?.toDouble() ?: 0.0)
            },
            focalLengthsMm = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?.map { it.toDouble() }.orEmpty(),
            yuvSizes = yuv,
            fpsRanges = fps,
            hasManualSensor = manualSensor,
            exposureRangeNs = if (manualSensor) {
                // LongRange keeps lower as first and upper as last, which is the order toJson
                // reads back for exposure_min_ns and exposure_max_ns.
                c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.let { LongRange(it.lower, it.upper) }
            } else null,
            isoRange = if (manualSensor) {
                // The ISO range follows the same rule: it is read only with manual sensor, and a
                // missing key gives null.
                c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.let { IntRange(it.lower, it.upper) }
            } else null,
            oisAvailable = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)?.any { it != 0 } == true,
            eisAvailable = c.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.any { it != 0 } == true,
            afModes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toList().orEmpty(),
            minFocusDistanceDiopters = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f,
            isLogicalMultiCamera = caps.any { it == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA },
        )
    }

    /**
     * putRaw takes values that are already JSON text, such as number lists, Json.array output and
     * the bare null for absent ranges. Fps ranges are written as labels, for example FpsRange(15,
     * 30) becomes "15-30".
     */
    fun toJson(cameras: List<CameraSummary>): String {
        val arr = cameras.joinToString(",", "[", "]") { c ->
            JsonObj()
                .put("id", c.id)
                .put("facing", c.facing.name)
                .put("hardware_level", c.hardwareLevel.name)
                .put("timestamp_source", c.timestampSource.name)
                .put("sensor_orientation", c.sensorOrientation)
                .put("active_array_width", c.activeArray.width)
                .put("active_array_height", c.activeArray.height)
                .put("sensor_width_mm", c.physicalSizeMm.width)
                .put("sensor_height_mm", c.physicalSizeMm.height)
                .putRaw("focal_lengths_mm", c.focalLengthsMm.joinToString(",", "[", "]"))
                .putRaw("yuv_sizes", Json.array(c.yuvSizes.map { it.label }))
                .putRaw("fps_ranges", Json.array(c.fpsRanges.map { "${it.lower}-${it.upper}" }))
                .put("has_manual_sensor", c.hasManualSensor)
                .putRaw("exposure_min_ns", c.exposureRangeNs?.first?.toString() ?: "null")
                .putRaw("exposure_max_ns", c.exposureRangeNs?.last?.toString() ?: "null")
                .putRaw("iso_min", c.isoRange?.first?.toString() ?: "null")
                .putRaw("iso_max", c.isoRange?.last?.toString() ?: "null")
                .put("ois_available", c.oisAvailable)
                .put("eis_available", c.eisAvailable)
                .putRaw("af_modes", c.afModes.joinToString(",", "[", "]"))
                .put("min_focus_distance_diopters", c.minFocusDistanceDiopters)
                .put("logical_multi_camera", c.isLogicalMultiCamera)
                .build()
        }
        // The joined camera objects are embedded raw under the fixed report identifier; an empty
        // list gives "[]".
        return JsonObj()
            .put("report", "vi-recorder-device-report-v1")
            .putRaw("cameras", arr)
            .build()
    }

}
