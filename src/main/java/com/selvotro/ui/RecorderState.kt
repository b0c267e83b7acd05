package com.selvotro.ui

import com.selvotro.config.FrameEncoding

/** Available JPEG/PNG quality options. */
val QUALITY_CHOICES = listOf(
    QualityChoice("JPEG 80", FrameEncoding.JPEG, 80),
    QualityChoice("JPEG 90", FrameEncoding.JPEG, 90),
    QualityChoice("JPEG 95", FrameEncoding.JPEG, 95),
    QualityChoice("PNG lossless", FrameEncoding.PNG, 100),
)

/** Selectable IMU rates. */
val IMU_RATES = listOf(100, 200, 400)
