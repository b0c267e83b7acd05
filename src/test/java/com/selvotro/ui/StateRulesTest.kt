/*
 * Checks values the screen derives from fixed inputs: which phase wins, byte and minute estimates
 * from a RecordingConfig and free space, preview rotation and fit, and how camera timestamps move
 * onto the IMU clock.
 */
package com.selvotro.ui

import com.selvotro.ServiceState
import com.selvotro.config.ColorMode
import com.selvotro.config.FrameEncoding
import com.selvotro.config.RecordingConfig
import com.selvotro.time.CameraTimeBase
import com.selvotro.time.ClockSnapshot
import com.selvotro.time.TimeSync
import com.selvotro.ui.components.PreviewGeometry
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the screen derives from state: the phase, estimates, preview geometry and clock offsets. */
class StateRulesTest {

    @Test
    fun phaseFollowsPermissionsRecordingErrorThenReadiness() {
        val ready = ServiceState(cameraReady = true)
        // Precedence: missing permissions win even while recording, recording wins over an error,
        // an error wins over readiness, and a service whose camera is not ready gives PREPARING.
        assertEquals(
            listOf(Phase.PERMISSIONS, Phase.RECORDING, Phase.ERROR, Phase.READY, Phase.PREPARING),
            listOf(
                UiState(hasPermissions = false, service = ready.copy(isRecording = true)),
                UiState(hasPermissions = true, service = ready.copy(isRecording = true, error = "x")),
                UiState(hasPermissions = true, service = ready.copy(error = "x")),
                UiState(hasPermissions = true, service = ready),
                UiState(hasPermissions = true),
            ).map { it.phase },
        )
    }

    @Test
    fun storageEstimatesFollowEncodingQualityAndColour() {
        assertEquals(129_024, RecordingConfig().estimatedBytesPerFrame)
        // 129,024 bytes at 1,800 frames a minute is 232,243,200 bytes, read here as 232.2432 MB.
        assertEquals(232.2432, RecordingConfig().estimatedMbPerMinute, 1e-9)
        val png = RecordingConfig(encoding = FrameEncoding.PNG, jpegQuality = 50)
        assertEquals(460_800, png.estimatedBytesPerFrame)
        assertEquals(42_240, RecordingConfig(jpegQuality = 80, colorMode = ColorMode.GRAYSCALE).estimatedBytesPerFrame)
        // 2,000,000,000 free bytes are 2,000 MB, divided by the default config's 232.2432 MB a
        // minute; a frame rate of zero yields 0 instead of dividing by zero.
        assertEquals(2000 / 232.2432, UiState(freeBytes = 2_000_000_000).estimatedMinutesRemaining, 1e-9)
        assertEquals(0.0, UiState(freeBytes = 2_000_000_000, config = RecordingConfig(fps = 0)).estimatedMinutesRemaining, 0.0)
    }

    @Test
    fun previewRotatesForSensorAndDisplayAndFits() {
        assertEquals(180, PreviewGeometry.rotationDegrees(90, 270, frontFacing = false))
        assertEquals(0, PreviewGeometry.rotationDegrees(270, 90, frontFacing = true))
        // A 90 degree turn shows 640x480 as 480 by 640, an aspect of 0.75; a zero width falls back
        // to 4/3.
        assertEquals(0.75f, PreviewGeometry.displayedAspect(640, 480, 90), 1e-6f)
        assertEquals(4f / 3f, PreviewGeometry.displayedAspect(0, 480, 0), 1e-6f)
        assertEquals(0.5f, PreviewGeometry.fitScale(240, 1000, 640, 480, 90), 1e-6f)
        assertEquals(0f, PreviewGeometry.fitScale(0, 100, 640, 480, 0), 0f)
    }

    @Test
    fun cameraTimestampsMoveToTheImuClockOnlyForAnUnknownBase() {
        val snapshot = ClockSnapshot(0, elapsedRealtimeNs = 5_000_000_000, uptimeNs = 3_500_000_000)
        val realtime = TimeSync.fromTimestampSource(1, snapshot)
        assertEquals(CameraTimeBase.REALTIME to 42L, realtime.base to realtime.cameraToImuNs(42))
        val unknown = TimeSync.fromTimestampSource(null, snapshot)
        // An unknown base is shifted by elapsed realtime minus uptime, 5,000,000,000 -
        // 3,500,000,000 = 1,500,000,000 ns, so 42 becomes 1,500,000,042; the realtime base passes
        // 42 through unchanged.
        assertEquals(CameraTimeBase.UNKNOWN to 1_500_000_042L, unknown.base to unknown.cameraToImuNs(42))
    }
}
