package com.selvotro.camera

import java.util.Arrays

/**
 * Pure-Kotlin YUV helpers with no Android dependencies.
 *
 * All buffers are tightly-packed NV21/planar layouts in the SAME row order a
 * frame is laid out in memory (top row first). They make NO assumption about
 * image orientation — whatever row order goes in comes out.
 */
object YuvUtils {

    /** Number of bytes in a w*h luminance plane. */
    fun lumaSize(width: Int, height: Int): Int = width * height

    /** Number of bytes in an NV21 (w*h + chroma (w*h)/2) buffer. */
    fun nv21Size(width: Int, height: Int): Int = width * height * 3 / 2

    /**
     * Copy a (possibly row-strided) plane into a tightly-packed destination.
     * `rowStride` is the byte distance between consecutive source rows; rows
     * are read top-to-bottom and written top-to-bottom.
     */
    fun copyPlane(
        src: ByteArray,
        rowStride: Int,
        width: Int,
        height: Int,
        dst: ByteArray,
    ) {
        // Only dst is checked; each row copies exactly width bytes, so any padding beyond width in
        // a strided source row is dropped.
        require(dst.size >= width * height) { "dst too small: ${dst.size} < ${width * height}" }
        // With no row padding the plane is contiguous, so one bulk copy replaces height per-row
        // copies.
        if (rowStride == width) {
            System.arraycopy(src, 0, dst, 0, width * height)
            return
        }
        for (row in 0 until height) {
            // For example, rowStride 704 and width 640 make row 2 read from offset 1408 and write
            // at 1280.
            System.arraycopy(src, row * rowStride, dst, row * width, width)
        }
    }

    /**
     * Convert a Y8 (grayscale) luminance plane into a neutral NV21 frame:
     * luminance copied as Y, chroma set to the neutral midpoint (128) so that
     * an NV21->ARGB conversion produces a gray image (chroma cancels).
     */
    fun grayToNv21(luma: ByteArray, width: Int, height: Int, dst: ByteArray) {
        val ySize = width * height
        require(dst.size >= nv21Size(width, height)) { "dst too small for NV21" }
        // Y occupies [0, ySize) and chroma fills the rest; for 640x480 that is 307200 Y bytes and
        // 153600 chroma bytes.
        System.arraycopy(luma, 0, dst, 0, ySize)
        // 0x80 = 128 = neutral chroma for VU interleaved planar
        Arrays.fill(dst, ySize, nv21Size(width, height), 0x80.toByte())
    }

    /**
     * Build an NV21 frame from Camera2 YUV_420_888 plane buffers.
     *
     * Handles plane row/pixel strides and differing V/U strides. The output is
     * `Y (w*h)` followed by interleaved `V,U` quarter-res chroma (NV21 layout).
     */
    @Suppress("LongParameterList")
    fun buildNv21(
        y: ByteArray, yRowStride: Int, yPixelStride: Int,
        u: ByteArray, uRowStride: Int, uPixelStride: Int,
        v: ByteArray, vRowStride: Int, vPixelStride: Int,
        width: Int, height: Int,
        dst: ByteArray,
    ) {
        val ySize = width * height
        require(dst.size >= nv21Size(width, height)) { "dst too small: ${dst.size} < ${nv21Size(width, height)}" }

        // ---- Y plane (handle pixel stride) ----
        if (yPixelStride == 1) {
            copyPlane(y, yRowStride, width, height, dst)
        } else {
            // A pixel stride above 1 means Y samples are spaced apart within a row, so only every
            // yPixelStride-th byte is taken.
            for (row in 0 until height) {
                var src = row * yRowStride
                var di = row * width
                for (col in 0 until width) {
                    dst[di++] = y[src]
                    src += yPixelStride
                }
            }
        }

        // ---- Chroma: interleave V then U into NV21 plane ----
        val chromaWidth = width / 2
        // Each V,U pair covers a 2x2 luma block, so an odd width or height gets no chroma for its
        // last column or row.
        val chromaHeight = height / 2
        for (row in 0 until chromaHeight) {
            // Each output chroma row holds chromaWidth V,U pairs, which is width bytes when width
            // is even.
            var di = ySize + row * width
            var ui = row * uRowStride
            var vi = row * vRowStride
            for (col in 0 until chromaWidth) {
                dst[di++] = v[vi]      // V first (NV21)
                dst[di++] = u[ui]      // then U
                ui += uPixelStride
                vi += vPixelStride
            }
        }
    }

    /**
     * CPU NV21 -> ARGB conversion. Clamps each channel to 0-255.
     * `dst` receives `width*height` ARGB ints, opaque.
     */
    fun nv21ToArgb(nv21: ByteArray, width: Int, height: Int, dst: IntArray) {
        require(dst.size >= width * height) { "dst too small: ${dst.size} < ${width * height}" }
        val ySize = width * height
        for (row in 0 until height) {
            // Two consecutive luma rows share one chroma row, hence row / 2.
            val uvRow = ySize + (row / 2) * width
            for (col in 0 until width) {
                val yVal = (nv21[row * width + col].toInt() and 0xFF)
                // Clearing bit 0 rounds col down to even, so columns 2k and 2k+1 both read the V,U
                // pair at offset 2k.
                val chromaIdx = uvRow + (col and 1.inv()) // V idx; U = V+1
                val vVal = (nv21[chromaIdx].toInt() and 0xFF) - 128
                val uVal = (nv21[chromaIdx + 1].toInt() and 0xFF) - 128
                // BT.601 full-range-ish
                val r = yVal + ((1436 * vVal) shr 10)
                // The coefficients are scaled by 1024 and shifted back by 10, so 1436/1024 is
                // about 1.402 for V in red.
                val g = yVal - ((352 * uVal + 731 * vVal) shr 10)
                val b = yVal + ((1815 * uVal) shr 10)
                // Results can fall outside 0..255 and are clamped; alpha is always 0xFF.
                dst[row * width + col] =
                    (0xFF shl 24) or (clamp(r) shl 16) or (clamp(g) shl 8) or clamp(b)
            }
        }
    }

    private fun clamp(v: Int): Int = if (v < 0) 0 else if (v > 255) 255 else v
}
