package com.selvotro.io

/**
 * Encoded image awaiting to be written by [ContainerWriter]; ordered by
 * sequence number.
 */
class EncodedFrame(
    val sequence: Long,
    val rawTimestampNs: Long,
    val correctedTimestampNs: Long,
    val exposureNs: Long,
    val iso: Int,
    val bytes: ByteArray?,
) : Comparable<EncodedFrame> {
    /**
     * Ordering uses only the sequence, so the queue head is always the lowest pending sequence.
     */
    override fun compareTo(other: EncodedFrame): Int = sequence.compareTo(other.sequence)
}
