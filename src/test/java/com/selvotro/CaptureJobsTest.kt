/*
 * Runs Robolectric Compose UI tests that drive MainActivity through Host, which starts the capture
 * screen, advances time and reads the visible texts, while the tests assert on RecordingService
 * state. They cover the default camera, re-preparing after dropdown changes, manual exposure and
 * the return to auto lock, preview rotation overrides, and recording. The recording tests open the
 * session folder and check frames.jsonl, frames.bin, imu.csv and metadata.json against each other
 * and decode every stored frame.
 */
package com.selvotro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotro.camera.ExposureMode
import com.selvotro.config.ColorMode
import com.selvotro.config.FrameEncoding
import com.selvotro.io.EurocFormat
import com.selvotro.stubs.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The capture screen, its settings, exposure, rotation and recording. */
@RunWith(AndroidJUnit4::class)
class CaptureJobsTest {

    /**
     * Launches MainActivity afresh for every test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val host = Host(compose)
    /**
     * Matches any node exposing the SetProgress action, which is how the exposure slider is found.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    private fun click(text: String) {
        val node = hasText(text) and hasClickAction()
        // Scrolls only when the node lies inside a scrollable ancestor, because performScrollTo
        // fails without one.
        if (compose.onAllNodes(node and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(node).performScrollTo()
        }
        compose.onNode(node).performClick()
    }

    /** Opens the dropdown showing [current], picks [option] and waits for the camera to be READY again. */
    private fun select(current: String, option: String) {
        click(current)
        compose.onNodeWithText(option).performClick()
        // Every change re-prepares the camera, so the screen passes through a not-ready state
        // before READY returns.
        host.runUntil { "READY" in host.texts() }
    }

    @Test
    fun captureScreenOpensTheRankedDefaultCamera() {
        host.startCapture()

        val texts = host.texts()
        listOf("Camera 0 (back, FULL)", "REALTIME — shared clock", "disabled", "available", "232 MB/min")
            .forEach { assertTrue(it, it in texts) }
        // The ranked default camera is camera 0.
        assertEquals("0", host.service().currentConfig.cameraId)
    }

    @Test
    fun dropdownsChangeTheConfigAndPrepareTheCameraAgain() {
        host.startCapture()
        val service = host.service()

        // Each step changes one setting and waits for READY before the next.
        select("640x480", "1280x720")
        select("30", "60")
        select("JPEG 90", "PNG lossless")
        select("Colour", "Grayscale")
        select("200 Hz", "400 Hz")

        val config = service.currentConfig
        assertEquals(listOf(1280, 720, 60, 400), listOf(config.width, config.height, config.fps, config.imuRateHz))
        assertEquals(FrameEncoding.PNG to ColorMode.GRAYSCALE, config.encoding to config.colorMode)
        assertTrue(host.texts().any { it.startsWith("PNG encodes roughly 20x slower") })
        // The colour cost hint is gone once grayscale is chosen.
        assertFalse(host.texts().any { it.startsWith("Colour costs") })

        select("Camera 0 (back, FULL)", "Camera 1 (front, LIMITED)")
        assertEquals("1", service.state.value.activeCamera?.id)
        // The 1280x720 chosen earlier does not carry over to camera 1; its config shows 640x480.
        assertEquals(640 to 480, service.currentConfig.width to service.currentConfig.height)
        compose.onNode(slider).assertDoesNotExist() // no manual sensor on the front camera
    }

    @Test
    fun exposureSliderSetsManualExposureAndAutoLocksAgain() {
        host.startCapture()
        // The lock comes from the frame count, not from reported convergence.
        host.runUntil { "AE lock after 30 frames" in host.texts() }
        val service = host.service()

        compose.onNode(slider).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        host.runUntil { service.state.value.stats.exposureNs == 8_000_000L }

        // Auto exposure ran at 16.67 ms and ISO 200; 8 ms keeps the brightness at ISO 417.
        assertEquals(ExposureMode.Manual(8_000_000, 417), service.currentConfig.exposureMode)
        // 200 × 16.67 / 8 ≈ 416.7, rounded to 417.
        assertEquals(417, service.state.value.stats.iso)
        assertTrue("manual 8.0 ms" in host.texts())

        click("auto")
        // Back in AutoLocked, auto-exposure settles again and locks after another 30 frames.
        host.runUntil { "AE lock after 30 frames" in host.texts() }
        assertEquals(ExposureMode.AutoLocked, service.currentConfig.exposureMode)
    }

    /** The view corner, as (x, y) in 0 or 1, where the preview shows the frame's top-left pixel. */
    private fun frameCorner(): List<Int> {
        // Maps the frame origin through the view's transform and divides by the view size,
        // rounding to 0 or 1: under 90° the top-left pixel lands at the right edge, giving (1, 0).
        compose.waitForIdle()
        val view = host.preview()
        val point = floatArrayOf(0f, 0f)
        view.getTransform(null).mapPoints(point)
        return listOf((point[0] / view.width).roundToInt(), (point[1] / view.height).roundToInt())
    }

    @Test
    fun rotationButtonCyclesThroughTheOverridesAndTurnsThePreview() {
        host.startCapture()
        assertEquals(listOf(1, 0), frameCorner()) // auto: the back sensor's 90°
        // Each entry pairs the label before and after one click with the corner expected
        // afterwards, cycling auto, 0°, 90°, 180°, 270° and back to auto.
        for ((step, corner) in listOf(
            ("auto" to "0°") to listOf(0, 0), ("0°" to "90°") to listOf(1, 0), ("90°" to "180°") to listOf(1, 1),
            ("180°" to "270°") to listOf(0, 1), ("270°" to "auto") to listOf(1, 0),
        )) {
            click("⟳ ${step.first}")
            compose.onNodeWithText("⟳ ${step.second}").assertExists()
            assertEquals(step.second, corner, frameCorner())
        }
        select("Camera 0 (back, FULL)", "Camera 1 (front, LIMITED)")
        assertEquals(listOf(0, 1), frameCorner()) // auto: the front sensor's 270°
    }

    @Test
    fun recordingWritesAConsistentJpegSession() {
        val dir = record(seconds = 2)
        val frames = checkSession(dir)
        frames.forEach { assertEquals(640 to 480, it.width to it.height) }
        // The same pixel differs between the first two frames, so the stored frames are not copies
        // of one image.
        assertTrue(frames[0].getRGB(100, 50) != frames[1].getRGB(100, 50))
    }

    @Test
    fun grayscalePngRecordingWritesGrayPngFrames() {
        host.startCapture()
        select("JPEG 90", "PNG lossless")
        select("Colour", "Grayscale")
        val frames = checkSession(record(seconds = 1))
        frames.forEach { frame ->
            val pixel = frame.getRGB(100, 50)
            // Gray output means red, green and blue are equal at the sampled pixel.
            assertEquals(pixel and 0xFF, (pixel shr 8) and 0xFF)
            assertEquals(pixel and 0xFF, (pixel shr 16) and 0xFF)
        }
    }

    /** Records from the capture screen (started here unless already READY) and returns the session folder. */
    private fun record(seconds: Int): File {
        // Starts capture only when not already READY, so settings chosen just before are kept.
        if ("READY" !in host.texts()) host.startCapture()
        click("RECORD")
        host.deliverStartedServices()
        val service = host.service()
        assertTrue(service.isRecording)
        // The service must be recording and in the foreground once started services are delivered.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        host.run(seconds * 1_000L)

        val live = host.texts()
        // The live view must show LIVE and kept while recording.
        assertTrue("LIVE" in live && "kept" in live)
        assertTrue(service.state.value.stats.framesWritten > 0)

        click("STOP")
        assertFalse(service.isRecording)
        // STOP must remove the foreground notification through stopForeground.
        assertTrue(shadowOf(service).isForegroundStopped)
        // Asserts exactly one session folder exists.
        return File(compose.activity.getExternalFilesDir(null), "datasets").listFiles()!!.single()
    }

    /** Checks the four files against each other and returns the decoded frames. */
    private fun checkSession(dir: File): List<BufferedImage> {
        val index = File(dir, "frames.jsonl").readLines().map(::JSONObject)
        val blob = File(dir, "frames.bin").readBytes()
        assertTrue(index.size > 5)
        // The indexed lengths must add up to the whole blob size.
        assertEquals(blob.size.toLong(), index.sumOf { it.getLong("length") })
        // Frame timestamps must strictly increase.
        index.zipWithNext { a, b -> assertTrue(a.getLong("ts_ns") < b.getLong("ts_ns")) }
        val frames = index.map {
            // Each frame is decoded straight from its offset and length inside frames.bin.
            ImageIO.read(ByteArrayInputStream(blob, it.getInt("offset"), it.getInt("length")))
                ?: throw AssertionError("Frame ${it.getLong("seq")} does not decode.")
        }

        val imu = File(dir, "imu.csv").readLines()
        // The first line must be the exact header.
        assertEquals(EurocFormat.IMU_HEADER, imu.first())

        val metadata = JSONObject(File(dir, "metadata.json").readText())
        listOf("device", "camera", "imu", "timing", "config", "session", "pipeline")
            .forEach { assertTrue(it, metadata.has(it)) }
        val session = metadata.getJSONObject("session")
        assertEquals(index.size.toLong(), session.getLong("frames_written"))
        // Every CSV line after the header counts as one written sample.
        assertEquals(imu.size - 1L, session.getLong("imu_samples_written"))
        // The IMU was asked for 200 Hz.
        val rate = (imu.size - 1) * 1000.0 / session.getLong("duration_ms")
        assertTrue("imu rate $rate", rate in 150.0..220.0)
        return frames
    }
}
