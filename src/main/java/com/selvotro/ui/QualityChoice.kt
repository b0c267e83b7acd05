package com.selvotro.ui

import com.selvotro.config.FrameEncoding

/**
 * A recording-quality option on the ready screen: a label with its frame encoding and quality.
 */
data class QualityChoice(val label: String, val encoding: FrameEncoding, val quality: Int)
