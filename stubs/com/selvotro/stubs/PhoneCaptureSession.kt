/*
 * Stand-in for the camera sensor behind a capture session. Robolectric's session accepts a
 * repeating request and does nothing more; this shadow runs it: at the request's frame rate it
 * sends a frame to each ImageReader the request targets and a capture result to its callback, until
 * the request is replaced or the session closes.
 */
package com.selvotro.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.TotalCaptureResultBuilder

@Implements(CameraCaptureSessionImpl::class)
class PhoneCaptureSession : ShadowCameraCaptureSessionImpl() {

    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    private var running: Runnable? = null
    private var handler: Handler? = null
    private var frameNumber = 0L

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler,
    ): Int {
        stop()
        val autoExposure = request.get(CaptureRequest.CONTROL_AE_MODE) != CameraMetadata.CONTROL_AE_MODE_OFF
        val fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper ?: 30
        val periodNs = if (autoExposure) 1_000_000_000L / fps
        else maxOf(request.get(CaptureRequest.SENSOR_FRAME_DURATION) ?: 0L, 1_000_000_000L / fps)
        // Auto exposure settles at half the frame time; manual exposure applies the request's values.
        val exposureNs = if (autoExposure) periodNs / 2 else request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: periodNs / 2
        val iso = if (autoExposure) 200 else request.get(CaptureRequest.SENSOR_SENSITIVITY) ?: 200
        // The sensor clock: elapsed realtime where the camera says so, else uptime (an unknown base).
        val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        val realtime = cameras.getCameraCharacteristics(session.device.id)
            .get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
        val startMs = SystemClock.uptimeMillis()
        val startNs = if (realtime) SystemClock.elapsedRealtimeNanos() else startMs * 1_000_000L
        val tick = object : Runnable {
            var index = 0L
            override fun run() {
                if (running !== this) return
                // Frames start on the sensor's own beat, however late the thread gets to them.
                val timestampNs = startNs + index * periodNs
                val number = frameNumber++
                request.targets.forEach { PhoneImageReader.forSurface(it)?.deliver(timestampNs, number) }
                callback?.onCaptureStarted(session, request, timestampNs, number)
                callback?.onCaptureCompleted(
                    session,
                    request,
                    TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_TIMESTAMP, timestampNs)
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs)
                        .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                        .set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, 8_000_000L)
                        .build(),
                )
                index++
                handler.postAtTime(this, startMs + index * periodNs / 1_000_000L)
            }
        }
        running = tick
        this.handler = handler
        handler.post(tick)
        return 1
    }

    @Implementation
    override fun close() {
        stop()
        super.close()
    }

    private fun stop() {
        running?.let { handler?.removeCallbacks(it) }
        running = null
    }
}
