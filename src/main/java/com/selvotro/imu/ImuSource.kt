package com.selvotro.imu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.selvotro.config.RecordingConfig
import com.selvotro.io.ImuWriter
import kotlin.math.sqrt

class ImuSource(context: Context, private val config: RecordingConfig) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyro: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val fusion = ImuFusion()
    private var writer: ImuWriter? = null
    private var thread: HandlerThread? = null

    // Last smoothed gyro magnitude (rad/s) + first/last gyro timestamps (ns)
    // for the achieved-rate calc. Written on the sensor thread and read from
    // other threads → @Volatile.
    @Volatile var latestGyroMagnitudeRadPerSec: Double = 0.0
        private set
    @Volatile private var firstTimestampNs: Long = 0L
    @Volatile private var lastTimestampNs: Long = 0L
    @Volatile private var gyroEventCount: Long = 0L

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val sample = ImuSample(
                timestampNs = event.timestamp,  // already ns since boot per SensorEvent docs
                x = event.values[0].toDouble(),
                y = event.values[1].toDouble(),
                z = event.values[2].toDouble(),
            )
            val rows = when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> fusion.addAccel(sample)
                Sensor.TYPE_GYROSCOPE -> {
                    // The zero count holds only before the first gyro event, which marks the start
                    // of the rate span.
                    if (gyroEventCount == 0L) firstTimestampNs = event.timestamp
                    lastTimestampNs = event.timestamp
                    gyroEventCount++
                    // EMA-smooth the magnitude.
                    latestGyroMagnitudeRadPerSec = smooth(
                        previous = latestGyroMagnitudeRadPerSec,
                        sample = magnitude(sample.x, sample.y, sample.z),
                        alpha = SMOOTHING_ALPHA,
                    )
                    fusion.addGyro(sample)
                }
                else -> emptyList()
            }
            // Events still queued after stop() find writer null, so their fused rows are dropped.
            val w = writer ?: return
            rows.forEach { w.write(it) }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun start(imuWriter: ImuWriter): Boolean {
        // Both sensors are required. On false, nothing is registered and no thread is started.
        if (accel == null || gyro == null) return false
        writer = imuWriter
        // registerListener takes microseconds. Example: imuRateHz 200 gives 5000 µs.
        val period = 1_000_000 / config.imuRateHz
        val ht = HandlerThread("imu-source").also { it.start() }
        thread = ht
        val handler = Handler(ht.looper)
        // A max report latency of 0 disables batching. The handler delivers callbacks on the
        // imu-source thread, which keeps fusion single-threaded.
        sensorManager.registerListener(listener, accel, period, 0, handler)
        sensorManager.registerListener(listener, gyro, period, 0, handler)
        return true
    }

    // quitSafely lets already-queued sensor events finish before the thread exits; join waits for them.
    fun stop() {
        sensorManager.unregisterListener(listener)
        writer = null
        val ht = thread
        // Runs on the sensor thread after unregistering and after the queued events, so fusion stays
        // on one thread and gyro left without bracketing accel is counted as discarded rather than written.
        ht?.let { Handler(it.looper).post { fusion.flush() } }
        ht?.quitSafely()
        ht?.join()
        thread = null
    }

    fun getAccelSensor(): Sensor? = accel
    fun getGyroSensor(): Sensor? = gyro
    /**
     * fusion is created once, so this count accumulates across start/stop cycles.
     */
    fun getDiscardedCount(): Int = fusion.discardedGyroCount

    val achievedRateHz: Double
        get() {
            // Average gyro rate from the first→last gyro timestamps.
            val spanNs = lastTimestampNs - firstTimestampNs
            // Counts intervals, not events. Example: 201 gyro events over 1 s gives 200 Hz.
            return if (spanNs <= 0L || gyroEventCount < 2L) 0.0 else (gyroEventCount - 1) * 1_000_000_000.0 / spanNs
        }

    companion object {
        // EMA smoothing factor for the gyro magnitude.
        const val SMOOTHING_ALPHA = 0.2

        fun magnitude(x: Double, y: Double, z: Double): Double =
            sqrt(x * x + y * y + z * z)

        // EMA: y_new = y_old + alpha * (sample - y_old). Bootstrap to the first sample
        // so the value doesn't ramp up from 0.
        fun smooth(previous: Double, sample: Double, alpha: Double): Double =
            if (previous == 0.0) sample else previous + alpha * (sample - previous)
    }
}
