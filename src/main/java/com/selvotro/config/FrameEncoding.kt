package com.selvotro.config

/** Per-frame codec. JPEG is dramatically smaller and the default. */
enum class FrameEncoding(val extension: String) {
    /**
     * extension is the file suffix without a leading dot.
     */
    JPEG("jpg"),
    PNG("png"),
}
