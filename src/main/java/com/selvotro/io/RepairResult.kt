package com.selvotro.io

/** What a repair pass did. */
data class RepairResult(
    /** Frames kept: both indexed and fully present in the blob. */
    val framesKept: Long,
    /** Index entries dropped because they could not be parsed or ran past the end of the blob. */
    val framesDiscarded: Long,
    /** Bytes trimmed off the blob beyond the last kept frame. */
    val bytesTruncated: Long,
)
