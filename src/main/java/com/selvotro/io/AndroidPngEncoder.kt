package com.selvotro.io

import android.graphics.Bitmap
import com.selvotro.camera.YuvUtils
import java.io.ByteArrayOutputStream

/**
 * PNG encoder built on Android's bitmap encoder.
 *
 * For color, expects an NV21 input frame which is converted to ARGB. For mono,
 * the gray plane is copied into all three color channels.
 */
class AndroidPngEncoder : FrameEncoder {

    override fun encode(
        pixels: ByteArray,
        width: Int,
        height: Int,
        color: Boolean,
    ): ByteArray {
        val argb = IntArray(width * height)
        if (color) {
            YuvUtils.nv21ToArgb(pixels, width, height, argb)
        } else {
            for (i in argb.indices) {
                // The mask reads the byte as unsigned 0..255. Without it, values above 127
                // sign-extend and overwrite the alpha and other channels.
                val v = pixels[i].toInt() and 0xFF
                argb[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
        }
        val bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream(width * height)
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // Recycling frees the pixel memory as soon as compression ends instead of waiting for
        // garbage collection.
        bmp.recycle()
        return out.toByteArray()
    }
}
