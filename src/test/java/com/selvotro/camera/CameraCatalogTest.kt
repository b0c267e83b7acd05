/*
 * Loads camera summaries from Robolectric's CameraManager after adding camera "9" with empty
 * characteristics. It then checks the defaults the loader falls back to and how toJson renders
 * ranges, nulls and empty lists.
 */
package com.selvotro.camera

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The camera summaries and the device report, from what the camera service describes. */
@RunWith(AndroidJUnit4::class)
class CameraCatalogTest {

    @Test
    fun missingCharacteristicsFallBackToDefaultsAndNullRanges() {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(CameraManager::class.java)!!
        manager.cameraIdList // the stand-in phone's two cameras
        shadowOf(manager).addCamera("9", ShadowCameraCharacteristics.newCameraCharacteristics())

        val cameras = CameraCatalog.load(manager)
        assertEquals(listOf("0", "1", "9"), cameras.map { it.id })
        val bare = cameras.last()
        // With nothing described, facing becomes EXTERNAL, the hardware level and timestamp source
        // become UNKNOWN, orientation becomes 90 and the active array is 0 × 0.
        assertEquals(
            listOf(Facing.EXTERNAL, HardwareLevel.UNKNOWN, TimestampSource.UNKNOWN, 90, CaptureSize(0, 0)),
            listOf(bare.facing, bare.hardwareLevel, bare.timestampSource, bare.sensorOrientation, bare.activeArray),
        )
        assertEquals(listOf(false, false, false), listOf(bare.hasManualSensor, bare.oisAvailable, bare.eisAvailable))
        assertEquals(100_000L..200_000_000L, cameras[0].exposureRangeNs)
        assertEquals(null, cameras[1].exposureRangeNs) // no manual sensor: ranges are not read

        val report = JSONObject(CameraCatalog.toJson(cameras)).getJSONArray("cameras")
        // FPS ranges are written as "min-max" strings.
        assertEquals("15-30", report.getJSONObject(0).getJSONArray("fps_ranges").getString(0))
        // A range that was not read is written as JSON null rather than left out.
        assertEquals(JSONObject.NULL, report.getJSONObject(2).get("exposure_min_ns"))
        assertEquals(0, report.getJSONObject(2).getJSONArray("yuv_sizes").length())
    }
}
