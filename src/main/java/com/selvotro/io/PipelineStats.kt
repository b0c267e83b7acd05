package com.selvotro.io

/** Snapshot of the encode pipeline's state. */
data class PipelineStats(
    val encodePoolSize: Int,
    val availableProcessors: Int,
    val queueCapacity: Int,
    val meanEncodeMs: Double,
    val maxEncodeMs: Double,
    val encodeErrors: Long,
    val framesFailed: Long,
)
