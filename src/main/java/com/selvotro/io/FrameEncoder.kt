package com.selvotro.io

/**
 * Abstraction over the JPEG and PNG encoders so the capture pipeline can stay
 * agnostic about the file format. Encodes a frame (NV21 for color, a gray
 * plane otherwise) and returns the encoded bytes.
 */
fun interface FrameEncoder {
    fun encode(
        pixels: ByteArray,
        width: Int,
        height: Int,
        color: Boolean,
    ): ByteArray
}
