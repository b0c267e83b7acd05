package com.selvotro.imu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pairing gyro with interpolated accel, which every imu.csv row comes from. */
class ImuFusionTest {

    private fun sample(t: Long, x: Double) = ImuSample(t, x, 2 * x, 3 * x)

    @Test
    fun gyroRowsCarryAccelInterpolatedToTheirTime() {
        val fusion = ImuFusion()
        assertTrue(fusion.addGyro(sample(1_250, 0.5)).isEmpty()) // waits for accel around it
        assertTrue(fusion.addAccel(sample(1_000, 0.0)).isEmpty())
        val rows = fusion.addAccel(sample(2_000, 4.0))
        assertEquals(listOf(FusedImuRow(1_250, 0.5, 1.0, 1.5, 1.0, 2.0, 3.0)), rows)
        // Accel samples with equal timestamps give the first one's values rather than dividing by zero.
        val still = ImuFusion()
        still.addAccel(sample(2_000, 4.0))
        still.addAccel(sample(2_000, 8.0))
        assertEquals(4.0, still.addGyro(sample(2_000, 0.0)).single().ax, 0.0)
    }

    @Test
    fun gyroOutsideTheAccelWindowIsDiscardedAndCounted() {
        val fusion = ImuFusion(maxAccelBuffer = 2)
        fusion.addAccel(sample(1_000, 0.0))
        fusion.addAccel(sample(2_000, 0.0))
        assertTrue(fusion.addGyro(sample(500, 0.0)).isEmpty()) // older than all accel
        assertTrue(fusion.addGyro(sample(3_000, 0.0)).isEmpty()) // ahead: pending
        assertTrue(fusion.addAccel(sample(1_500, 0.0)).isEmpty()) // out of order: ignored
        assertEquals(1, fusion.flush())
        assertEquals(2, fusion.discardedGyroCount)
        assertEquals(0, fusion.pendingGyroCount)
    }
}
