/*
 * Stand-in for the phone's IMU. Robolectric's SensorManager has no sensors and never sends events;
 * this shadow adds an accelerometer and a gyroscope and, while a listener is registered with a
 * Handler, posts their events on it at the registered period from a gentle sway of the phone.
 */
package com.selvotro.stubs

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.util.ReflectionHelpers

@Implements(SensorManager::class)
class PhoneSensors : ShadowSensorManager() {

    private val streams = mutableMapOf<Pair<SensorEventListener, Sensor>, Runnable>()

    @Implementation
    override fun getDefaultSensor(type: Int): Sensor? {
        if (super.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            addSensor(sensor(Sensor.TYPE_ACCELEROMETER, "Stand-in accelerometer", 78.4f, 0.0024f))
            addSensor(sensor(Sensor.TYPE_GYROSCOPE, "Stand-in gyroscope", 34.9f, 0.0011f))
        }
        return super.getDefaultSensor(type)
    }

    @Implementation
    override fun registerListener(
        listener: SensorEventListener,
        sensor: Sensor,
        samplingPeriodUs: Int,
        maxReportLatencyUs: Int,
        handler: Handler,
    ): Boolean {
        // maxReportLatencyUs does not batch anything here: each event is posted on its own, once
        // per sampling period, with timestamps spaced exactly by that period.
        super.registerListener(listener, sensor, samplingPeriodUs, maxReportLatencyUs, handler)
        val startMs = SystemClock.uptimeMillis()
        val startNs = SystemClock.elapsedRealtimeNanos()
        val stream = object : Runnable {
            var index = 0L
            override fun run() {
                if (synchronized(streams) { streams[listener to sensor] } !== this) return
                val t = startNs + index * samplingPeriodUs * 1000L
                listener.onSensorChanged(
                    SensorEventBuilder.newBuilder(sensor, motion(sensor.type, t / 1e9))
                        .setTimestamp(t)
                        .build(),
                )
                index++
                handler.postAtTime(this, startMs + index * samplingPeriodUs / 1000L)
            }
        }
        synchronized(streams) { streams[listener to sensor] = stream }
        handler.post(stream)
        // Returns true for every registration, while the platform returns false when a listener
        // cannot be registered.
        return true
    }

    @Implementation
    override fun unregisterListener(listener: SensorEventListener) {
        synchronized(streams) { streams.keys.removeAll { it.first == listener } }
        super.unregisterListener(listener)
    }

    private fun sensor(type: Int, name: String, maxRange: Float, resolution: Float): Sensor =
        SensorBuilder.newBuilder().setType(type).setName(name).setMaximumRange(maxRange).build().also {
            ReflectionHelpers.setField(it, "mVendor", "Selvotro stand-in")
            ReflectionHelpers.setField(it, "mResolution", resolution)
        }

    /** A 0.5 Hz sway: rotation rates in rad/s, and gravity along y plus the sway's acceleration. */
    private fun motion(type: Int, seconds: Double): FloatArray {
        val phase = 2 * PI * 0.5 * seconds
        return if (type == Sensor.TYPE_GYROSCOPE) {
            floatArrayOf((0.4 * sin(phase)).toFloat(), (0.25 * cos(phase)).toFloat(), 0.05f)
        } else {
            floatArrayOf((0.3 * cos(phase)).toFloat(), (9.81 + 0.2 * sin(phase)).toFloat(), 0.1f)
        }
    }
}
