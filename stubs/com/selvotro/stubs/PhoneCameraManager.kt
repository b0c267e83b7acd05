/*
 * Stand-in for the phone's cameras as the camera service describes them. Robolectric's
 * CameraManager lists none, so this shadow adds a back and a front camera before the first query.
 * It describes hardware only; frames come from PhoneCaptureSession.
 */
package com.selvotro.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import android.util.SizeF
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadow.api.Shadow

@Implements(CameraManager::class)
class PhoneCameraManager : ShadowCameraManager() {

    @Implementation
    override fun getCameraIdList(): Array<String> {
        install()
        return super.getCameraIdList()
    }

    @Implementation
    override fun getCameraCharacteristics(cameraId: String): CameraCharacteristics {
        install()
        return super.getCameraCharacteristics(cameraId)
    }

    private fun install() {
        // The two cameras are added only while the id list is empty, so if a camera was registered
        // earlier, neither of these appears.
        if (super.getCameraIdList().isNotEmpty()) return
        // Back: FULL, realtime timestamps, manual sensor, OIS; sizes inside and outside 640x240..1280x960.
        addCamera("0", characteristics {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.38f))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, yuvSizes(320 to 240, 640 to 480, 1280 to 720, 1280 to 960, 1920 to 1080, 4000 to 3000))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30), Range(60, 60)))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
            ))
            set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 200_000_000L))
            set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 3200))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(0, 1))
            set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0, 1))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        })
        // Front: LIMITED, timestamps of unknown base, no manual sensor, fixed focus.
        addCamera("1", characteristics {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 2592, 1944))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(3.6f, 2.7f))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2.5f))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, yuvSizes(640 to 480, 1280 to 720))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            ))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f)
        })
    }

    private fun characteristics(block: ShadowCameraCharacteristics.() -> Unit): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(CameraCharacteristics.REQUEST_AVAILABLE_CHARACTERISTICS_KEYS, IntArray(0))
            block()
        }
        return c
    }

    private fun yuvSizes(vararg sizes: Pair<Int, Int>) = StreamConfigurationMapBuilder.newBuilder().apply {
        // Only YUV_420_888 output sizes are listed, while a real camera's map also lists other
        // formats such as JPEG.
        sizes.forEach { (w, h) -> addOutputSize(ImageFormat.YUV_420_888, Size(w, h)) }
    }.build()
}
