/*
 * Stand-in for the camera HAL's buffer queue behind an ImageReader. Robolectric's ImageReader never
 * yields an Image; this shadow takes the YUV_420_888 frames PhoneCaptureSession produces for the
 * reader's surface, hands them out from acquireNextImage with the real maxImages limit, and calls
 * the reader's listener as the platform would.
 */
package com.selvotro.stubs

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

@Implements(ImageReader::class)
class PhoneImageReader : ShadowImageReader() {

    @RealObject
    private lateinit var reader: ImageReader

    private val queued = ArrayDeque<Image>()
    private var acquired = 0

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { readers[it] = reader }

    /** A new frame from the sensor; lost when every buffer is queued or held by the app. */
    fun deliver(timestampNs: Long, frameIndex: Long) {
        synchronized(this) {
            if (queued.size + acquired >= reader.maxImages) return
            queued.addLast(YuvFrame(reader.width, reader.height, timestampNs, frameIndex))
        }
        val listener = ReflectionHelpers.getField<ImageReader.OnImageAvailableListener?>(reader, "mListener") ?: return
        val executor = ReflectionHelpers.getField<Executor>(reader, "mListenerExecutor")
        executor.execute { listener.onImageAvailable(reader) }
    }

    @Implementation
    @Synchronized
    fun acquireNextImage(): Image? {
        if (queued.isEmpty()) return null
        check(acquired < reader.maxImages) {
            "maxImages (${reader.maxImages}) has already been acquired, call #close before acquiring more."
        }
        acquired++
        return queued.removeFirst()
    }

    @Implementation
    @Synchronized
    override fun close() {
        queued.clear()
        super.close()
    }

    @Synchronized
    private fun release() {
        acquired--
    }

    /**
     * One YUV_420_888 frame: a Y plane and interleaved U/V planes (pixel stride 2), rows padded to
     * 64 bytes. The picture is a gradient that moves with the frame index, so frames differ.
     */
    private inner class YuvFrame(
        private val w: Int,
        private val h: Int,
        private val timestampNs: Long,
        frameIndex: Long,
    ) : Image() {
        private val stride = (w + 63) / 64 * 64
        private val planes: Array<Plane>

        init {
            mIsImageValid = true
            val shift = (frameIndex * 4).toInt()
            val y = ByteArray(stride * h)
            for (row in 0 until h) for (col in 0 until w) y[row * stride + col] = (col + row + shift).toByte()
            val uv = ByteArray(stride * (h / 2))
            for (row in 0 until h / 2) for (col in 0 until w / 2) {
                uv[row * stride + 2 * col] = (96 + (col + shift) % 64).toByte()
                uv[row * stride + 2 * col + 1] = (160 - (row + shift) % 64).toByte()
            }
            planes = arrayOf(
                plane(ByteBuffer.wrap(y), 1),
                plane(ByteBuffer.wrap(uv, 0, uv.size - 1).slice(), 2),
                plane(ByteBuffer.wrap(uv, 1, uv.size - 1).slice(), 2),
            )
        }

        private fun plane(data: ByteBuffer, pixelStride: Int) = object : Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = data
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = timestampNs
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes

        override fun close() {
            if (!mIsImageValid) return
            mIsImageValid = false
            release()
        }
    }

    companion object {
        private val readers: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())

        /** The reader behind [surface], as a shadow that takes frames, or null for other surfaces. */
        fun forSurface(surface: Surface): PhoneImageReader? =
            readers[surface]?.let { Shadow.extract<PhoneImageReader>(it) }
    }
}
