/*
 * Three blur grades, listed from least to most estimated motion smear.
 */
package com.selvotro.camera

/**
 * BlurBudget.verdict maps 2.0 px of smear to SOFT and 3.0 px or more to BLURRED.
 */
enum class BlurVerdict { SHARP, SOFT, BLURRED }
