/*
 * Creates and fills the directory for one recording session under root. createTree must run first:
 * it makes the directory, leaves frames.bin and frames.jsonl empty, and gives imu.csv its header
 * line. writeMetadata gathers device, camera, IMU, timing, config, session and optional pipeline
 * values into separate JSON sections. It nests them in one top-level object and writes
 * metadata.json. isComplete checks only for that file, so a session counts as complete only once
 * writeMetadata has finished.
 */
package com.selvotro.io

import com.selvotro.config.ColorMode
import com.selvotro.config.RecordingConfig
import com.selvotro.time.TimeSync
import java.io.File

/**
 * The on-disk layout of one session.
 *
 * ```
 * <root>/
 *   metadata.json
 *   frames.bin
 *   frames.jsonl
 *   imu.csv
 * ```
 */
class SessionWriter(val root: File) {

    /**
     * Each getter builds a new File from root on every access; none of them checks that the file
     * exists.
     */
    val framesBin: File get() = File(root, "frames.bin")
    val framesJsonl: File get() = File(root, "frames.jsonl")
    val imuCsv: File get() = File(root, "imu.csv")
    val metadataJson: File get() = File(root, "metadata.json")

    /** Create the directory tree and CSV header; binary files start empty. */
    fun createTree() {
        // mkdirs returns false when the directory already exists, so the isDirectory check lets a
        // repeat call pass. Any other failure throws IllegalStateException.
        check(root.mkdirs() || root.isDirectory) { "cannot create ${root.path}" }
        // createNewFile does nothing to a file that already exists, so frame data survives a
        // second createTree call.
        framesBin.createNewFile()
        framesJsonl.createNewFile()
        // writeText replaces the whole file, so a repeat call cuts imu.csv back to just the header
        // line.
        imuCsv.writeText(EurocFormat.IMU_HEADER + "\n")
    }

    /** A session is complete iff metadata.json is present on disk. */
    fun isComplete(): Boolean = metadataJson.isFile

    /**
     * Write metadata.json. Its presence marks the session as complete.
     */
    fun writeMetadata(
        camera: CameraInfo,
        imu: ImuInfo,
        config: RecordingConfig,
        sync: TimeSync,
        stats: SessionStats,
        manufacturer: String,
        model: String,
        apiLevel: Int,
        androidRelease: String,
        buildFingerprint: String,
        pipeline: PipelineStats? = null,
    ) {
        // Each section is built on its own; build() gives the text that putRaw later nests under
        // the section's key.
        val device = JsonObj()
            .put("manufacturer", manufacturer)
            .put("model", model)
            .put("android_release", androidRelease)
            .put("api_level", apiLevel)
            .put("build_fingerprint", buildFingerprint)
            .build()

        // Configured size and requested fps come from config, while achieved fps comes from
        // camera, so requested and achieved values sit side by side.
        val cameraJson = JsonObj()
            .put("camera_id", camera.cameraId)
            .put("hardware_level", camera.hardwareLevel)
            .put("timestamp_source", camera.timestampSource)
            .put("active_array_width", camera.activeArrayWidth)
            .put("active_array_height", camera.activeArrayHeight)
            .put("configured_width", config.width)
            .put("configured_height", config.height)
            .put("requested_fps", config.fps)
            .put("achieved_fps", camera.achievedFps)
            .put("rolling_shutter_skew_ns", camera.rollingShutterSkewNs)
            .put("focal_length_mm", camera.focalLengthMm)
            .put("sensor_width_mm", camera.sensorWidthMm)
            .put("sensor_height_mm", camera.sensorHeightMm)
            .put("ois_disabled", camera.oisDisabled)
            .put("eis_disabled", camera.eisDisabled)
            .put("ae_locked", camera.aeLocked)
            .put("awb_locked", camera.awbLocked)
            .put("focus_mode_applied", camera.focusModeApplied)
            .put("ae_lock_method", camera.aeLockMethod)
            .put("exposure_mode", camera.exposureMode)
            .build()

        val imuJson = JsonObj()
            .put("accel_name", imu.accelName)
            .put("accel_vendor", imu.accelVendor)
            .put("accel_resolution", imu.accelResolution)
            .put("accel_max_range", imu.accelMaxRange)
            .put("gyro_name", imu.gyroName)
            .put("gyro_vendor", imu.gyroVendor)
            .put("gyro_resolution", imu.gyroResolution)
            .put("gyro_max_range", imu.gyroMaxRange)
            .put("requested_rate_hz", imu.requestedRateHz)
            .put("achieved_rate_hz", imu.achievedRateHz)
            .put("high_sampling_rate_permission_granted", imu.highRatePermissionGranted)
            .build()

        // applied_offset_ns is 0 for a REALTIME base. Otherwise it is elapsed minus uptime, so
        // 5_000_000_000 and 3_000_000_000 give 2_000_000_000.
        val timing = JsonObj()
            .put("timestamp_source", camera.timestampSource)
            .put("hardware_synchronised", sync.isHardwareSynchronised)
            .put("correction_method", sync.correctionMethod)
            .put("applied_offset_ns", sync.offsetNs)
            .put("clock_wall_ms", sync.snapshot.wallClockMs)
            .put("clock_elapsed_realtime_ns", sync.snapshot.elapsedRealtimeNs)
            .put("clock_uptime_ns", sync.snapshot.uptimeNs)
            .put(
                "residual_camera_imu_latency",
                "UNCALIBRATED. The offset above corrects the clock base only. " +
                    "A residual constant camera-to-IMU latency remains; calibrate " +
                    "it with Kalibr time calibration before use.",
            )
            .build()

        // Enums are stored by name. grayscale is true only for ColorMode.GRAYSCALE.
        val configJson = JsonObj()
            .put("width", config.width)
            .put("height", config.height)
            .put("fps", config.fps)
            .put("encoding", config.encoding.name)
            .put("jpeg_quality", config.jpegQuality)
            .put("color_mode", config.colorMode.name)
            // Explicit boolean alongside color_mode.
            .put("grayscale", config.colorMode == ColorMode.GRAYSCALE)
            .put("imu_rate_hz", config.imuRateHz)
            .build()

        // Counters are copied from stats unchanged, and nothing checks that duration matches start
        // and stop.
        val session = JsonObj()
            .put("start_wall_clock_ms", stats.startWallClockMs)
            .put("stop_wall_clock_ms", stats.stopWallClockMs)
            .put("duration_ms", stats.durationMs)
            .put("frames_written", stats.framesWritten)
            .put("frames_dropped", stats.framesDropped)
            .put("imu_samples_written", stats.imuSamplesWritten)
            .put("imu_samples_discarded", stats.imuSamplesDiscarded)
            .build()

        // A null pipeline gives a null pipelineJson, so the "pipeline" key is left out rather than
        // written as null.
        val pipelineJson = pipeline?.let {
            JsonObj()
                .put("encode_pool_size", it.encodePoolSize)
                .put("available_processors", it.availableProcessors)
                .put("frame_queue_capacity", it.queueCapacity)
                .put("mean_encode_ms", it.meanEncodeMs)
                .put("max_encode_ms", it.maxEncodeMs)
                .put("encode_errors", it.encodeErrors)
                .put("frames_failed", it.framesFailed)
                .build()
        }

        val metadata = JsonObj()
            .put("format", "vi-recorder-container-v1")
            .put("recorder", "vi-recorder")
            .put("recorder_version", 1)
            .putRaw("device", device)
            .putRaw("camera", cameraJson)
            .putRaw("imu", imuJson)
            .putRaw("timing", timing)
            .putRaw("config", configJson)
            .putRaw("session", session)
        // Pipeline stats are only written when provided.
        pipelineJson?.let { metadata.putRaw("pipeline", it) }
        // Written last, after every section is built, so an exception during building leaves no
        // metadata.json and isComplete stays false.
        metadataJson.writeText(metadata.build())
    }
}
