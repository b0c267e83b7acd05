/*
 * Runs a bound and started Android service that opens a camera through camera2, feeds YUV frames
 * to an ImageReader on a dedicated camera thread and, while a recording exists, copies each frame,
 * encodes it on a bounded pool and submits it to a ContainerWriter together with IMU rows. Control
 * flows prepare → openCamera (posted to the camera thread) → onOpened → createCaptureSession →
 * onConfigured, which issues the repeating request and sets cameraReady; startRecording refuses
 * until that flag is true. A generation counter, bumped by each closeCamera, makes callbacks from
 * a superseded open close their objects and stay silent. The capture callback tracks exposure
 * readings and locks auto-exposure, while a 500 ms main-thread ticker publishes stats and stops a
 * recording when storage reaches STOP. Every state change goes through the single MutableStateFlow
 * that bound clients read.
 */
package com.selvotro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.view.Surface
import com.selvotro.camera.BlurBudget
import com.selvotro.camera.CameraCatalog
import com.selvotro.camera.CameraRanker
import com.selvotro.camera.CameraSummary
import com.selvotro.camera.CaptureSize
import com.selvotro.camera.CaptureSizeSelector
import com.selvotro.camera.ExposureMode
import com.selvotro.camera.FpsRangeSelector
import com.selvotro.camera.YuvUtils
import com.selvotro.config.ColorMode
import com.selvotro.config.FrameEncoding
import com.selvotro.config.RecordingConfig
import com.selvotro.device.ThermalMonitor
import com.selvotro.imu.ImuSource
import com.selvotro.io.AndroidJpegEncoder
import com.selvotro.io.AndroidPngEncoder
import com.selvotro.io.CameraInfo
import com.selvotro.io.ContainerWriter
import com.selvotro.io.EncodedFrame
import com.selvotro.io.ImuInfo
import com.selvotro.io.ImuWriter
import com.selvotro.io.PipelineStats
import com.selvotro.io.SessionStats
import com.selvotro.io.SessionWriter
import com.selvotro.io.StageTimer
import com.selvotro.io.StorageGuard
import com.selvotro.io.StorageState
import com.selvotro.time.ClockSnapshot
import com.selvotro.time.TimeSync
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the camera, the IMU and the session files. The UI binds to it (RecorderController), drives it
 * with [prepare], [updateExposure], [startRecording] and [stopRecording], and reads [state].
 *
 * Camera work runs on the "camera" thread: frames are copied out of the ImageReader there, encoded
 * on a small pool and written in sequence order by ContainerWriter; IMU rows go to imu.csv from
 * ImuSource's own thread. Stats are published twice a second from the main thread.
 */
class RecordingService : Service() {

    /**
     * Gives in-process clients that bind a direct reference to this service instance.
     */
    inner class LocalBinder : Binder() {
        val service: RecordingService get() = this@RecordingService
    }

    private val binder = LocalBinder()
    /**
     * Written from both the main thread and the camera thread; update performs an atomic
     * read-modify-write, so concurrent copy calls do not lose each other's fields.
     */
    private val _state = MutableStateFlow(ServiceState())
    val state: StateFlow<ServiceState> = _state.asStateFlow()

    /** The config the camera was last prepared with, snapped to what the camera offers. */
    @Volatile
    var currentConfig = RecordingConfig()
        private set

    /**
     * Reads the volatile recording field, so it turns false as soon as stopRecording clears it,
     * before finish has drained anything.
     */
    val isRecording: Boolean get() = recording != null

    private lateinit var cameraManager: CameraManager
    private lateinit var cameraThread: HandlerThread
    private lateinit var cameraHandler: Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    // Camera objects, touched on the camera thread only.
    private var device: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var previewSurface: Surface? = null
    /**
     * Each closeCamera increments this and openCamera captures the new value. Example: the first
     * prepare sets it to 1; a second prepare closes and sets 2; a late onOpened from the first
     * open then sees 1 != 2 and closes its device.
     */
    private var generation = 0
    /**
     * Counts completed captures while auto-exposure is waiting to lock; openCamera resets it for
     * every new open.
     */
    private var aeFrames = 0
    @Volatile private var aeLocked = false // also read when a recording stops

    // Latest capture-result readings, written on the camera thread.
    @Volatile private var lastExposureNs = 0L
    @Volatile private var lastIso = 0
    @Volatile private var rollingShutterSkewNs = 0L
    /**
     * A result that omits a stabilisation key counts as off, which is why both flags start true.
     */
    @Volatile private var oisOff = true
    @Volatile private var eisOff = true

    /**
     * Non-null exactly from a successful startRecording until stopRecording; onImage reads it on
     * the camera thread, hence volatile.
     */
    @Volatile private var recording: Recording? = null

    /**
     * Reposts itself every TICK_MS on the main looper; onCreate starts it and onDestroy removes
     * it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            publishStats()
            mainHandler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Picks the ranked default camera and its default YUV size before any client binds, so the
     * first state already lists cameras; with no camera the RecordingConfig defaults for width and
     * height are kept.
     */
    override fun onCreate() {
        super.onCreate()
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        // One looper serialises camera, session, capture and ImageReader callbacks with
        // startRepeating, which lets the camera fields go unsynchronised.
        cameraThread = HandlerThread("camera").also { it.start() }
        cameraHandler = Handler(cameraThread.looper)
        val cameras = CameraCatalog.load(cameraManager)
        val default = CameraRanker.default(cameras)
        val size = default?.let { CaptureSizeSelector.default(it.yuvSizes) }
        currentConfig = RecordingConfig(
            cameraId = default?.id,
            width = size?.width ?: currentConfig.width,
            height = size?.height ?: currentConfig.height,
        )
        _state.value = ServiceState(
            cameras = cameras,
            activeCamera = default,
            sensorOrientation = default?.sensorOrientation ?: 90,
            error = if (default == null) "No camera found." else null,
        )
        mainHandler.post(ticker)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only ACTION_START promotes to foreground; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (intent?.action == ACTION_START) startInForeground()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Drains the recording synchronously first; closeCamera is then queued, and quitSafely
        // lets that queued close run before the camera looper exits.
        stopRecording()
        mainHandler.removeCallbacks(ticker)
        cameraHandler.post { closeCamera() }
        cameraThread.quitSafely()
        super.onDestroy()
    }

    // --- Camera -------------------------------------------------------------------

    /**
     * Opens the configured camera (the ranked default when none is set) on [surface] and an
     * ImageReader at the configured size, snapped to the nearest size the camera lists. [onReady]
     * runs on the main thread once frames flow.
     */
    fun prepare(surface: Surface, config: RecordingConfig, onReady: () -> Unit) {
        // Ignored while recording, so the camera and frame size cannot change mid-session.
        if (isRecording) return
        val cameras = _state.value.cameras
        // An unknown or null cameraId falls back to the ranked default; with no cameras at all the
        // call returns without touching state.
        val camera = cameras.firstOrNull { it.id == config.cameraId } ?: CameraRanker.default(cameras) ?: return
        val wanted = CaptureSize(config.width, config.height)
        // When the camera lists no YUV sizes the requested size is used unchanged.
        val size = CaptureSizeSelector.nearest(camera.yuvSizes, wanted) ?: wanted
        val resolved = config.copy(cameraId = camera.id, width = size.width, height = size.height)
        // Stored before the camera opens, because startRepeating reads currentConfig on the camera
        // thread rather than receiving it.
        currentConfig = resolved
        _state.update {
            it.copy(
                cameraReady = false,
                activeCamera = camera,
                sensorOrientation = camera.sensorOrientation,
                aeLockMethod = "pending",
                error = null,
            )
        }
        cameraHandler.post { openCamera(camera, resolved, surface, onReady) }
    }

    /** Applies a manual exposure to the running camera; false when the camera can't take one. */
    fun updateExposure(mode: ExposureMode.Manual): Boolean {
        // Returns false without changing the config when there is no active camera, no manual
        // sensor or no ready session; otherwise the mode is stored first and the request rebuilt
        // on the camera thread.
        val camera = _state.value.activeCamera ?: return false
        if (!camera.hasManualSensor || !_state.value.cameraReady) return false
        currentConfig = currentConfig.copy(exposureMode = mode)
        cameraHandler.post { startRepeating() }
        return true
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(camera: CameraSummary, config: RecordingConfig, surface: Surface, onReady: () -> Unit) {
        // Bumps generation, so any callback still pending from an earlier open ignores itself.
        closeCamera()
        val gen = generation
        // Each image is closed in onImage, so holding at most imageReaderMaxImages never stalls
        // the reader for long.
        val imageReader = ImageReader.newInstance(
            config.width, config.height, ImageFormat.YUV_420_888, config.imageReaderMaxImages,
        )
        // Posting to cameraHandler makes onImage run on the camera thread with the other camera
        // callbacks.
        imageReader.setOnImageAvailableListener(::onImage, cameraHandler)
        reader = imageReader
        previewSurface = surface
        // Resetting these makes every new open settle and lock auto-exposure again.
        aeFrames = 0
        aeLocked = false
        val sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session configured for an outdated open is closed and not used.
                if (gen != generation) return session.close()
                captureSession = session
                startRepeating()
                _state.update { it.copy(cameraReady = true) }
                // onReady runs on the main thread once the repeating request is in place.
                mainHandler.post(onReady)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                if (gen == generation) fail("Camera ${camera.id}: capture session could not be configured.")
            }
        }
        try {
            cameraManager.openCamera(camera.id, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    if (gen != generation) return opened.close()
                    device = opened
                    // The session targets both the preview surface and the reader surface;
                    // startRepeating adds the same two targets to each request.
                    try {
                        @Suppress("DEPRECATION")
                        opened.createCaptureSession(listOf(surface, imageReader.surface), sessionCallback, cameraHandler)
                    } catch (e: CameraAccessException) {
                        fail("Camera ${camera.id}: ${e.message}")
                    }
                }

                // The device is closed in both cases; the error is reported only when this open is
                // still the current one.
                override fun onDisconnected(closed: CameraDevice) {
                    closed.close()
                    if (gen == generation) fail("Camera ${camera.id} disconnected.")
                }

                override fun onError(failed: CameraDevice, error: Int) {
                    failed.close()
                    if (gen == generation) fail("Camera ${camera.id} error $error.")
                }
            }, cameraHandler)
        } catch (e: CameraAccessException) {
            fail("Camera ${camera.id}: ${e.message}")
        } catch (e: SecurityException) {
            fail("Camera permission missing.")
        }
    }

    /** (Re)issues the repeating request for [currentConfig]: fixed rate, no stabilisation, AE per mode. */
    private fun startRepeating() {
        // Returns silently while any piece is missing, for example when the capture callback fires
        // after closeCamera cleared the session.
        val cam = device ?: return
        val session = captureSession ?: return
        val imageReader = reader ?: return
        val camera = _state.value.activeCamera ?: return
        val config = currentConfig
        val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        previewSurface?.let { b.addTarget(it) }
        b.addTarget(imageReader.surface)
        // Supported ranges are passed as pairs; when the selector returns null no target range is
        // set and the camera keeps its own.
        FpsRangeSelector.select(camera.fpsRanges.map { it.lower to it.upper }, config.fps)?.let {
            b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(it.first, it.second))
        }
        // Video stabilisation is always requested off; optical stabilisation only when the camera
        // advertises it.
        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        if (camera.oisAvailable) {
            b.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF)
        }
        if (fixedFocus(camera)) {
            // Together with a focus distance of 0 diopters this holds the lens at infinity.
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f)
        }
        // Manual mode yields a label now; AutoLocked yields null because its label is written by
        // the capture callback once the lock happens.
        val method = when (val mode = config.exposureMode) {
            is ExposureMode.Manual -> {
                b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
                b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mode.exposureNs)
                b.set(CaptureRequest.SENSOR_SENSITIVITY, mode.iso)
                // A long exposure stretches the frame instead of being clipped: with
                // frameDurationNs 33,333,333 and exposure 50,000,000, 50,000,000 is requested.
                b.set(CaptureRequest.SENSOR_FRAME_DURATION, maxOf(config.frameDurationNs, mode.exposureNs))
                "manual exposure (AE off)"
            }
            ExposureMode.AutoLocked -> {
                b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                // The first AutoLocked request sends both locks false; once the callback sets
                // aeLocked it calls this method again and the locks become true.
                b.set(CaptureRequest.CONTROL_AE_LOCK, aeLocked)
                b.set(CaptureRequest.CONTROL_AWB_LOCK, aeLocked)
                null
            }
        }
        try {
            // Replaces any previous repeating request on the session, so this method also serves
            // to re-issue after a config change.
            session.setRepeatingRequest(b.build(), captureCallback, cameraHandler)
        } catch (e: CameraAccessException) {
            return fail("Camera ${camera.id}: ${e.message}")
        } catch (e: IllegalStateException) {
            return // session closed by a newer prepare
        }
        // The label is published only after the session accepted the request.
        method?.let { m -> _state.update { it.copy(aeLockMethod = m) } }
    }

    /** Auto-exposure runs until it converges (or [AE_SETTLE_FRAMES] frames pass), then locks. */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            // Runs on the camera thread for every completed frame; missing keys leave the previous
            // readings in place.
            result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { lastExposureNs = it }
            result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { lastIso = it }
            result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW)?.let { rollingShutterSkewNs = it }
            oisOff = result.get(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE)
                .let { it == null || it == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF }
            eisOff = result.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE)
                .let { it == null || it == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF }
            // State is written only when the combined flag actually changes, not on every frame.
            if (_state.value.stabilisationDisabled != (oisOff && eisOff)) {
                _state.update { it.copy(stabilisationDisabled = oisOff && eisOff) }
            }
            // Settling and locking happen only in AutoLocked mode and only until the lock is set.
            if (currentConfig.exposureMode != ExposureMode.AutoLocked || aeLocked) return
            aeFrames++
            val converged = result.get(CaptureResult.CONTROL_AE_STATE) == CameraMetadata.CONTROL_AE_STATE_CONVERGED
            // If AE never reports CONVERGED, the lock comes on the 30th counted capture and the
            // label reads "AE lock after 30 frames".
            if (converged || aeFrames >= AE_SETTLE_FRAMES) {
                // Set before startRepeating so the rebuilt request carries both locks true.
                aeLocked = true
                startRepeating()
                val how = if (converged) "AE lock after convergence" else "AE lock after $AE_SETTLE_FRAMES frames"
                _state.update { it.copy(aeLockMethod = how) }
            }
        }
    }

    private fun onImage(imageReader: ImageReader) {
        // acquireNextImage throws IllegalStateException when maxImages are already held and
        // returns null when nothing is queued; either way the frame is skipped.
        val image = try {
            imageReader.acquireNextImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        // use closes the image even when no recording exists or onFrame throws, returning the
        // buffer to the reader.
        image.use { recording?.onFrame(it) }
    }

    private fun closeCamera() {
        // Generation is bumped before anything closes, so callbacks triggered by these closes
        // already count as stale.
        generation++
        captureSession?.close()
        captureSession = null
        device?.close()
        device = null
        reader?.close()
        reader = null
    }

    private fun fail(message: String) {
        // Clearing cameraReady makes startRecording and updateExposure refuse until the next
        // successful configuration.
        _state.update { it.copy(cameraReady = false, error = message) }
    }

    /** AF can be switched off and the lens focuses (a fixed-focus lens has minimum focus 0). */
    private fun fixedFocus(camera: CameraSummary): Boolean =
        CameraMetadata.CONTROL_AF_MODE_OFF in camera.afModes && camera.minFocusDistanceDiopters > 0f

    // --- Recording ----------------------------------------------------------------

    fun startRecording() {
        // A no-op while recording or before the camera session is configured.
        if (recording != null || !_state.value.cameraReady) return
        val camera = _state.value.activeCamera ?: return
        // Session folder name from local time down to milliseconds; Locale.ROOT keeps the digits
        // ASCII.
        val id = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(Date())
        val session = SessionWriter(File(File(getExternalFilesDir(null), "datasets"), id))
        try {
            session.createTree()
        } catch (e: Exception) {
            // On failure no Recording is created, so isRecording stays false and the message goes
            // to state.error.
            return fail("Cannot create session: ${e.message}")
        }
        // Snapshots currentConfig; the Recording constructor immediately starts the container, IMU
        // and thermal monitor.
        recording = Recording(camera, currentConfig, session)
        _state.update { it.copy(isRecording = true, stats = LiveStats()) }
        // Publishes once at once so clients need not wait up to TICK_MS for the first live stats.
        publishStats()
    }

    fun stopRecording() {
        val rec = recording ?: return
        // Cleared before finish: an onImage already holding the old reference may still call
        // onFrame, whose execute after pool shutdown throws RejectedExecutionException and is
        // counted as dropped.
        recording = null
        // Blocks the calling thread while the pool drains, up to 10 seconds, and while the
        // container stops.
        rec.finish()
        _state.update { it.copy(isRecording = false) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Ends the started state; clients still bound keep the service alive.
        stopSelf()
    }

    private fun publishStats() {
        // Free space counts as 0 when the external files directory is unavailable.
        val free = getExternalFilesDir(null)?.usableSpace ?: 0L
        val rec = recording
        // While idle the stats carry only the latest exposure, ISO and free space.
        val stats = rec?.stats(free) ?: LiveStats(exposureNs = lastExposureNs, iso = lastIso, freeBytes = free)
        _state.update { it.copy(stats = stats) }
        // Automatically ends the recording once StorageGuard reports STOP for the current free
        // space.
        if (rec != null && stats.storageState == StorageState.STOP) stopRecording()
    }

    private fun startInForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Recreating an existing channel with the same ID is allowed, so each start can repeat
        // this.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW),
        )
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on; tapping the notification
        // opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("VI Recorder")
            .setContentText("Recording camera frames and IMU")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /** One session being written: frames through the encode pool and container, IMU to imu.csv. */
    private inner class Recording(
        private val camera: CameraSummary,
        private val config: RecordingConfig,
        private val session: SessionWriter,
    ) {
        /**
         * Colour frames are copied as NV21; grayscale copies only the Y plane.
         */
        private val color = config.colorMode == ColorMode.COLOR
        private val encoder = if (config.encoding == FrameEncoding.PNG) AndroidPngEncoder()
        else AndroidJpegEncoder(config.jpegQuality)
        /**
         * A fixed pool of encodePoolSize threads over a queue bounded to frameQueueCapacity;
         * onFrame checks that capacity first, and RejectedExecutionException covers a queue that
         * fills in between or a pool already shut down.
         */
        private val pool = ThreadPoolExecutor(
            config.encodePoolSize, config.encodePoolSize, 0L, TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(config.frameQueueCapacity),
        )
        private val timer = StageTimer()
        private val container = ContainerWriter(session).also { it.start() }
        private val imuWriter = ImuWriter(session.imuCsv)
        private val imu = ImuSource(this@RecordingService, config).also { it.start(imuWriter) }
        private val thermal = ThermalMonitor(this@RecordingService).also { it.start() }
        /**
         * Pairs the camera's timestamp source with a snapshot of wall clock, elapsed-realtime
         * nanoseconds and uptime converted from milliseconds to nanoseconds, so camera timestamps
         * can be mapped with cameraToImuNs.
         */
        private val sync = TimeSync.fromTimestampSource(
            cameraManager.getCameraCharacteristics(camera.id).get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE),
            ClockSnapshot(System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos(), SystemClock.uptimeMillis() * 1_000_000L),
        )
        /**
         * Focal length in pixels at the recorded width, used for the blur estimate in stats.
         */
        private val focalPx = BlurBudget.focalLengthPx(camera.primaryFocalLengthMm, camera.physicalSizeMm.width, config.width)
        private val startElapsedMs = SystemClock.elapsedRealtime()
        private val dropped = AtomicLong(0)
        private val encodeErrors = AtomicLong(0)

        // Camera thread only.
        private var nextSequence = 0L
        /**
         * framesSeen counts every arriving frame, dropped ones too, so achievedFps measures the
         * camera rate: 31 frames spanning 1,000,000,000 ns give 30.0 fps. nextSequence advances
         * only for accepted frames, so drops leave no gaps in sequence numbers.
         */
        @Volatile private var framesSeen = 0L
        @Volatile private var firstFrameNs = 0L
        @Volatile private var lastFrameNs = 0L

        /** Camera rate from the first to the last frame timestamp. */
        private val achievedFps: Double
            get() = if (framesSeen < 2 || lastFrameNs <= firstFrameNs) 0.0
            else (framesSeen - 1) * 1_000_000_000.0 / (lastFrameNs - firstFrameNs)

        /** Frames dropped at the full encode queue plus frames that failed to encode or to be written. */
        private val framesDropped: Long get() = dropped.get() + container.framesFailed

        /** Copies the frame out and queues it for encoding; a full queue drops it. */
        fun onFrame(image: Image) {
            // Timestamps are recorded before the drop check so achievedFps still counts dropped
            // frames.
            val ts = image.timestamp
            if (framesSeen == 0L) firstFrameNs = ts
            lastFrameNs = ts
            framesSeen++
            if (pool.queue.remainingCapacity() == 0) {
                dropped.incrementAndGet()
                return
            }
            val width = image.width
            val height = image.height
            // The pixels are copied here because onImage closes the Image right after this
            // returns, so pool threads never touch it.
            val pixels = if (color) nv21(image, width, height) else luma(image, width, height)
            val sequence = nextSequence
            // The newest capture-result readings at arrival time, not necessarily those of this
            // exact frame.
            val exposureNs = lastExposureNs
            val iso = lastIso
            try {
                pool.execute {
                    // A failed encode is counted and still submitted with null bytes, so its
                    // sequence number reaches the container.
                    val bytes = try {
                        timer.measure { encoder.encode(pixels, width, height, color) }
                    } catch (e: Exception) {
                        encodeErrors.incrementAndGet()
                        null
                    }
                    container.submit(EncodedFrame(sequence, ts, sync.cameraToImuNs(ts), exposureNs, iso, bytes))
                }
                // Incremented only after execute accepted the task.
                nextSequence++
            } catch (e: RejectedExecutionException) {
                dropped.incrementAndGet()
            }
        }

        /**
         * Builds a fresh snapshot per tick; blurPixels combines the latest gyro magnitude, latest
         * exposure and focalPx.
         */
        fun stats(free: Long) = LiveStats(
            elapsedMs = SystemClock.elapsedRealtime() - startElapsedMs,
            framesWritten = container.framesWritten,
            framesDropped = framesDropped,
            achievedFps = achievedFps,
            achievedImuRateHz = imu.achievedRateHz,
            imuRows = imuWriter.rowsWritten,
            freeBytes = free,
            storageState = StorageGuard.evaluate(free),
            encodePoolSize = config.encodePoolSize,
            meanEncodeMs = timer.meanMs,
            containerQueueDepth = container.queueDepth,
            exposureNs = lastExposureNs,
            iso = lastIso,
            thermal = thermal.status,
            gyroRateRadPerSec = imu.latestGyroMagnitudeRadPerSec,
            blurPixels = BlurBudget.smearPixels(imu.latestGyroMagnitudeRadPerSec, lastExposureNs, focalPx),
        )

        /** Drains every stage in order, then writes metadata.json, which marks the session complete. */
        fun finish() {
            // Stop time and duration are taken before draining, so they reflect when recording
            // stopped rather than when writing ended.
            val stopWallMs = System.currentTimeMillis()
            val durationMs = SystemClock.elapsedRealtime() - startElapsedMs
            // Order matters: stop IMU input, let queued encodes run and wait up to 10 s, stop the
            // container once every frame is submitted, then close the CSV, where late rows are
            // dropped. A timed-out wait does not stop the sequence.
            imu.stop()
            pool.shutdown()
            pool.awaitTermination(10, TimeUnit.SECONDS)
            container.stop()
            imuWriter.close()
            thermal.stop()
            // Either sensor may be null; metadata then records "none" and 0.
            val accel = imu.getAccelSensor()
            val gyro = imu.getGyroSensor()
            val manual = config.exposureMode is ExposureMode.Manual
            // Written last; exposure locks are reported only in auto mode, and the high-rate
            // sensor permission counts as granted below API 31.
            session.writeMetadata(
                camera = CameraInfo(
                    cameraId = camera.id,
                    hardwareLevel = camera.hardwareLevel.name,
                    timestampSource = camera.timestampSource.name,
                    activeArrayWidth = camera.activeArray.width,
                    activeArrayHeight = camera.activeArray.height,
                    focalLengthMm = camera.primaryFocalLengthMm,
                    sensorWidthMm = camera.physicalSizeMm.width,
                    sensorHeightMm = camera.physicalSizeMm.height,
                    rollingShutterSkewNs = rollingShutterSkewNs,
                    oisDisabled = oisOff,
                    eisDisabled = eisOff,
                    aeLocked = !manual && aeLocked,
                    awbLocked = !manual && aeLocked,
                    focusModeApplied = if (fixedFocus(camera)) "off (infinity)" else "camera default",
                    achievedFps = achievedFps,
                    aeLockMethod = _state.value.aeLockMethod,
                    exposureMode = if (manual) "manual" else "auto-locked",
                ),
                imu = ImuInfo(
                    accelName = accel?.name ?: "none",
                    accelVendor = accel?.vendor ?: "none",
                    accelResolution = accel?.resolution ?: 0f,
                    accelMaxRange = accel?.maximumRange ?: 0f,
                    gyroName = gyro?.name ?: "none",
                    gyroVendor = gyro?.vendor ?: "none",
                    gyroResolution = gyro?.resolution ?: 0f,
                    gyroMaxRange = gyro?.maximumRange ?: 0f,
                    requestedRateHz = config.imuRateHz,
                    achievedRateHz = imu.achievedRateHz,
                    highRatePermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        checkSelfPermission(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS) ==
                        PackageManager.PERMISSION_GRANTED,
                ),
                config = config,
                sync = sync,
                stats = SessionStats(
                    startWallClockMs = sync.snapshot.wallClockMs,
                    stopWallClockMs = stopWallMs,
                    durationMs = durationMs,
                    framesWritten = container.framesWritten,
                    framesDropped = framesDropped,
                    imuSamplesWritten = imuWriter.rowsWritten,
                    imuSamplesDiscarded = imu.getDiscardedCount().toLong(),
                ),
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                apiLevel = Build.VERSION.SDK_INT,
                androidRelease = Build.VERSION.RELEASE,
                buildFingerprint = Build.FINGERPRINT,
                pipeline = PipelineStats(
                    encodePoolSize = config.encodePoolSize,
                    availableProcessors = Runtime.getRuntime().availableProcessors(),
                    queueCapacity = config.frameQueueCapacity,
                    meanEncodeMs = timer.meanMs,
                    maxEncodeMs = timer.maxMs,
                    encodeErrors = encodeErrors.get(),
                    framesFailed = container.framesFailed,
                ),
            )
        }

        private fun nv21(image: Image, width: Int, height: Int): ByteArray {
            // Copies each whole plane buffer with its row and pixel strides and interleaves them
            // into an NV21 array of nv21Size.
            val (y, u, v) = image.planes
            val out = ByteArray(YuvUtils.nv21Size(width, height))
            YuvUtils.buildNv21(
                y.bytes(), y.rowStride, y.pixelStride,
                u.bytes(), u.rowStride, u.pixelStride,
                v.bytes(), v.rowStride, v.pixelStride,
                width, height, out,
            )
            return out
        }

        private fun luma(image: Image, width: Int, height: Int): ByteArray {
            val y = image.planes[0]
            val out = ByteArray(YuvUtils.lumaSize(width, height))
            // copyPlane is given the row stride so row padding in the Y buffer can be skipped.
            YuvUtils.copyPlane(y.bytes(), y.rowStride, width, height, out)
            return out
        }

        private fun Image.Plane.bytes(): ByteArray {
            // Reading from a duplicate leaves the Image's own buffer position unchanged; all
            // remaining bytes are copied.
            val buffer = buffer.duplicate()
            return ByteArray(buffer.remaining()).also { buffer.get(it) }
        }
    }

    companion object {
        const val ACTION_START = "com.selvotro.START"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1
        /**
         * 500 ms gives the twice-per-second stats publishing.
         */
        private const val TICK_MS = 500L
        /**
         * Upper bound on counted captures before auto-exposure locks without reported convergence.
         */
        private const val AE_SETTLE_FRAMES = 30
    }
}
