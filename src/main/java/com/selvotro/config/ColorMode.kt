package com.selvotro.config

/** Colour vs grayscale rendering choice. */
enum class ColorMode(val label: String) {
    /**
     * label holds the display text, which is separate from the enum name.
     */
    COLOR("Colour"),
    GRAYSCALE("Grayscale"),
}
