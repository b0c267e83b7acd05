package com.selvotro.io

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.selvotro.camera.YuvUtils
import java.io.ByteArrayOutputStream

/**
 * JPEG encoder using [YuvImage.compressToJpeg].
 *
 * For color, expects an NV21 input frame. For mono, the gray plane is
 * expanded to NV21 via [YuvUtils.grayToNv21] in this class's internal
 * scratch buffer.
 *
 * The quality value is passed to the encoder as given.
 */
class AndroidJpegEncoder(
    private val quality: Int,
) : FrameEncoder {

    /**
     * Scratch buffer for the gray→NV21 expansion, allocated lazily and reused
     * across frames (ThreadLocal so a shared encoder is safe across threads).
     */
    private val scratch = ThreadLocal<ByteArray>()

    /**
     * Expects NV21 bytes when color is true; otherwise one gray byte per pixel.
     */
    override fun encode(
        pixels: ByteArray,
        width: Int,
        height: Int,
        color: Boolean,
    ): ByteArray {
        val nv21 = if (color) {
            pixels
        } else {
            val need = YuvUtils.nv21Size(width, height)
            var buf = scratch.get()
            // The scratch buffer is replaced only when too small, so it grows to the largest frame
            // seen on this thread and never shrinks.
            if (buf == null || buf.size < need) {
                buf = ByteArray(need)
                scratch.set(buf)
            }
            YuvUtils.grayToNv21(pixels, width, height, buf)
            // This returns the thread's scratch buffer, which stays valid only until the next mono
            // encode on this thread.
            buf
        }
        val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        // This is only a starting capacity and the stream grows as needed. For 640x480 it is
        // 102400 bytes.
        val out = ByteArrayOutputStream(width * height / 3)
        yuv.compressToJpeg(Rect(0, 0, width, height), quality, out)
        return out.toByteArray()
    }
}
