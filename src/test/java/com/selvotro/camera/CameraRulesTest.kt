/*
 * Checks selection and conversion rules on hand-built inputs: which capture sizes and frame rates
 * are offered and chosen, and how cameras are ranked. It also covers how ISO follows an exposure
 * change, how blur is scored, and how YUV planes are packed into NV21 and turned into ARGB.
 */
package com.selvotro.camera

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that capture and configuration rest on: sizes, rates, ranking, exposure, blur, YUV. */
class CameraRulesTest {

    private fun size(w: Int, h: Int) = CaptureSize(w, h)

    @Test
    fun captureSizesStayInTheBandAndDefaultNearVga() {
        val sizes = listOf(size(320, 240), size(1280, 720), size(640, 480), size(1920, 1080), size(640, 240))
        // Only 640×240 through 1280×720 pass, and they come back in ascending area even though
        // they were given out of order.
        assertEquals(listOf(size(640, 240), size(640, 480), size(1280, 720)), CaptureSizeSelector.offer(sizes))
        assertEquals(size(640, 480), CaptureSizeSelector.default(sizes))
        // Nothing in the band: the smallest size is offered rather than none.
        assertEquals(listOf(size(320, 240)), CaptureSizeSelector.offer(listOf(size(1920, 1080), size(320, 240))))
        assertNull(CaptureSizeSelector.default(emptyList()))
        // Equal area distance: the closer aspect wins.
        assertEquals(size(800, 600), CaptureSizeSelector.nearest(listOf(size(960, 500), size(800, 600)), size(800, 600)))
    }

    @Test
    fun fpsRangeSelectionPrefersPinnedThenFixedThenVariable() {
        assertEquals(30 to 30, FpsRangeSelector.select(listOf(15 to 30, 24 to 24, 30 to 30, 36 to 36), 30))
        // No range is pinned at 30, so the fixed 36 is chosen over the fixed 24.
        assertEquals(36 to 36, FpsRangeSelector.select(listOf(24 to 24, 36 to 36), 30))
        // With no fixed range, 20–30 wins over 15–30 by its higher floor.
        assertEquals(20 to 30, FpsRangeSelector.select(listOf(15 to 30, 20 to 30, 7 to 60), 30))
        // No range reaches 90, and 30–60 wins over 15–60 by its higher floor.
        assertEquals(30 to 60, FpsRangeSelector.select(listOf(15 to 60, 30 to 60, 7 to 24), 90))
        assertNull(FpsRangeSelector.select(emptyList(), 30))
        // 30 comes out once even though two ranges reach it, and 5–8 adds nothing.
        assertEquals(listOf(15, 30), FpsRangeSelector.offeredRates(listOf(5 to 8, 10 to 30, 15 to 15, 30 to 30)))
    }

    @Test
    fun rankingPutsBackCamerasFirstThenLevelAreaAndId() {
        fun camera(id: String, facing: Facing, level: HardwareLevel, w: Int) = CameraSummary(
            id, facing, level, TimestampSource.REALTIME, 90, size(w, w * 3 / 4), SizeMm(0.0, 0.0), emptyList(),
            emptyList(), emptyList(), false, null, null, false, false, emptyList(), 0f, false,
        )
        val front = camera("1", Facing.FRONT, HardwareLevel.LEVEL_3, 4000)
        val limited = camera("2", Facing.BACK, HardwareLevel.LIMITED, 4000)
        val small = camera("3", Facing.BACK, HardwareLevel.FULL, 2000)
        val large = camera("5", Facing.BACK, HardwareLevel.FULL, 4000)
        val twin = camera("4", Facing.BACK, HardwareLevel.FULL, 4000)
        // Back cameras come before the front one whatever its level, FULL before LIMITED, larger
        // area first, and equal cameras by id, so 4 comes before 5.
        assertEquals(listOf(twin, large, small, limited, front), CameraRanker.rank(listOf(front, limited, small, large, twin)))
        assertNull(CameraRanker.default(emptyList()))
    }

    @Test
    fun exposureIsClampedAndIsoKeepsTheBrightness() {
        assertEquals(33_000_000L, ExposureAdvisor.clampExposure(50_000_000, 100_000L..33_000_000L))
        // Doubling exposure from 10 to 20 ms halves the ISO: 100 × 10 / 20 = 50.
        assertEquals(ExposureMode.Manual(20_000_000, 50), ExposureAdvisor.matchBrightness(10_000_000, 100, 20_000_000, 50..3200))
        // Clamped to the sensor's range.
        assertEquals(ExposureMode.Manual(1_000_000, 3200), ExposureAdvisor.matchBrightness(10_000_000, 800, 1_000_000, 50..3200))
        // No reading yet: the ISO is kept as it is.
        assertEquals(ExposureMode.Manual(5_000_000, 9999), ExposureAdvisor.matchBrightness(0, 9999, 5_000_000, 50..3200))
    }

    @Test
    fun blurBudgetConvertsSmearToAVerdict() {
        // A 4 mm lens over a 6.4 mm wide sensor of 4000 pixels gives 4 / 6.4 × 4000 = 2500 px.
        assertEquals(2500.0, BlurBudget.focalLengthPx(4.0, 6.4, 4000), 1e-9)
        // A zero sensor width gives 0 instead of dividing by it.
        assertEquals(0.0, BlurBudget.focalLengthPx(4.0, 0.0, 4000), 0.0)
        // The smear is the rate's magnitude times exposure times focal length: 0.5 × 0.01 s × 500
        // = 2.5 px.
        assertEquals(2.5, BlurBudget.smearPixels(-0.5, 10_000_000, 500.0), 1e-9)
        // 1.5 and 3.0 are the first values counted as SOFT and BLURRED.
        assertEquals(listOf(BlurVerdict.SHARP, BlurVerdict.SOFT, BlurVerdict.SOFT, BlurVerdict.BLURRED),
            listOf(1.49, 1.5, 2.99, 3.0).map(BlurBudget::verdict))
    }

    @Test
    fun yuvPlanesWithStridesBecomeTightNv21() {
        // 4x2 frame, Y rows padded to 6 bytes; U and V interleaved with pixel stride 2.
        val y = byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0)
        val uv = byteArrayOf(10, 20, 11, 21)
        // U and V are overlapping views of one interleaved buffer, with V one byte later, and each
        // ends on its last sample.
        val u = uv.copyOfRange(0, 3)
        val v = uv.copyOfRange(1, 4)
        // 4 × 2 luma bytes plus half as many chroma bytes gives 12.
        val nv21 = ByteArray(YuvUtils.nv21Size(4, 2))
        YuvUtils.buildNv21(y, 6, 1, u, 6, 2, v, 6, 2, 4, 2, nv21)
        // The padding is dropped from Y, then chroma follows in NV21's V-first order: 20, 10, 21,
        // 11.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11), nv21)

        val luma = ByteArray(8)
        YuvUtils.copyPlane(y, 6, 4, 2, luma)
        // copyPlane keeps 4 of every 6 bytes, dropping the row padding.
        assertArrayEquals(y.copyOfRange(0, 4) + y.copyOfRange(6, 10), luma)

        // Neutral chroma turns into gray.
        val gray = ByteArray(YuvUtils.nv21Size(2, 2))
        YuvUtils.grayToNv21(byteArrayOf(0, 100, -1, 50), 2, 2, gray)
        val argb = IntArray(4)
        YuvUtils.nv21ToArgb(gray, 2, 2, argb)
        // Each gray byte, read unsigned, repeats in R, G and B: 100 is 0x64, and −1 is 255, which
        // gives white.
        assertArrayEquals(intArrayOf(0xFF000000.toInt(), 0xFF646464.toInt(), -1, 0xFF323232.toInt()), argb)
    }
}
