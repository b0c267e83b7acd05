package com.selvotro.io

import java.util.concurrent.atomic.AtomicLong

/**
 * Running mean/max wall-clock timing for one pipeline stage.
 *
 * Lock-free and usable from any thread.
 */
class StageTimer {

    private val totalNanos = AtomicLong(0)
    private val samples = AtomicLong(0)
    private val worstNanos = AtomicLong(0)

    /** Number of samples recorded. */
    val count: Long get() = samples.get()

    /** Mean duration in milliseconds, or 0 before the first sample. */
    val meanMs: Double
        get() {
            val n = samples.get()
            // The n == 0 guard avoids dividing by zero; totalNanos / n is Long division, so the
            // mean is truncated to whole nanoseconds before the conversion to ms.
            return if (n == 0L) 0.0 else totalNanos.get() / n / 1_000_000.0
        }

    /** Worst observed duration in milliseconds. */
    val maxMs: Double get() = worstNanos.get() / 1_000_000.0

    /** Record one sample, in nanoseconds. */
    fun addNanos(nanos: Long) {
        totalNanos.addAndGet(nanos)
        samples.incrementAndGet()
        // Lock-free running max.
        var current = worstNanos.get()
        // Retries only while this sample is still larger; if another thread stores a bigger value
        // first, the loop exits without overwriting it.
        while (nanos > current && !worstNanos.compareAndSet(current, nanos)) {
            current = worstNanos.get()
        }
    }

    /** Time [block] and record its duration. */
    inline fun <T> measure(block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            // Runs in finally, so a block that throws is still counted.
            addNanos(System.nanoTime() - start)
        }
    }
}
