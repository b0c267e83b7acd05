/*
 * Stand-in for the platform's JPEG encoder behind YuvImage. Robolectric's YuvImage.compressToJpeg
 * writes nothing and returns false; this shadow converts the NV21 data inside the rectangle to RGB
 * and encodes it with javax.imageio at the given quality.
 */
package com.selvotro.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class JpegYuvImage {

    @RealObject
    private lateinit var yuv: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Only NV21 is encoded and any other format returns false, while the platform's YuvImage
        // also encodes YUY2.
        if (yuv.yuvFormat != ImageFormat.NV21) return false
        val data = yuv.yuvData
        val (yStride, uvStride) = yuv.strides
        val chromaStart = yStride * yuv.height
        val out = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (row in 0 until rectangle.height()) for (col in 0 until rectangle.width()) {
            val x = rectangle.left + col
            val y = rectangle.top + row
            val luma = (data[y * yStride + x].toInt() and 0xFF).toDouble()
            val vu = chromaStart + (y / 2) * uvStride + (x / 2) * 2
            val v = (data[vu].toInt() and 0xFF) - 128.0
            val u = (data[vu + 1].toInt() and 0xFF) - 128.0
            out.setRGB(col, row, (channel(luma + 1.402 * v) shl 16) or
                (channel(luma - 0.344 * u - 0.714 * v) shl 8) or channel(luma + 1.772 * u))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val params = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(out, null, null), params)
        }
        writer.dispose()
        return true
    }

    private fun channel(value: Double): Int = value.toInt().coerceIn(0, 255)
}
