package com.selvotro.io

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * In-order writer for encoded frames.
 *
 * Accepts frames from any thread and writes them in sequence order into
 * frames.bin, with one index line per frame in frames.jsonl recording both
 * raw and corrected timestamps.
 *
 *   - Sequence gaps: when a gap persists for >2 s (or >250 ms while
 *     stopping), the writer advances past it.
 *   - Write failures increment an error counter and the writer continues,
 *     dropping the offending frames.
 *   - Every [flushEveryNFrames] frames the writer flushes the blob stream,
 *     calls `FileDescriptor.sync()` on it, and flushes the index.
 */
class ContainerWriter(
    private val session: SessionWriter,
    private val flushEveryNFrames: Int = 30,
) {
    private val pending = PriorityBlockingQueue<EncodedFrame>()
    private val running = AtomicBoolean(false)
    private val stopping = AtomicBoolean(false)
    private val written = AtomicLong(0)
    private val failed = AtomicLong(0)

    private var blob: BufferedOutputStream? = null
    private var blobFile: FileOutputStream? = null
    private var index: BufferedWriter? = null
    private var offset = 0L
    private var sinceFlush = 0
    private var thread: Thread? = null
    private var nextExpected = 0L

    fun start() {
        if (running.get()) return
        // Append mode keeps whatever frames.bin already holds.
        val raw = FileOutputStream(session.framesBin, /* append = */ true)
        blobFile = raw
        blob = BufferedOutputStream(raw, 64 * 1024)
        index = BufferedWriter(FileWriter(session.framesJsonl, true), 8 * 1024)
        running.set(true)
        stopping.set(false)
        val t = Thread(::loop, "container-writer")
        t.start()
        thread = t
    }

    /** Enqueue an encoded frame; the writer will drain it in sequence order. */
    fun submit(frame: EncodedFrame) {
        // Frames submitted before start or after stop are dropped without being counted.
        if (!running.get()) return
        pending.offer(frame)
    }

    val framesWritten: Long get() = written.get()
    val framesFailed: Long get() = failed.get()
    val queueDepth: Int get() = pending.size

    private fun loop() {
        var lastProgress = 0L
        while (true) {
            val head = pending.peek()
            if (head == null) {
                // The loop exits only once the queue is empty and stopping is set, so queued
                // frames drain before the thread ends.
                if (stopping.get()) break
                Thread.sleep(2); continue
            }
            if (head.sequence != nextExpected) {
                // Gap safety valve. If we've been waiting on this gap
                // for >2 s, advance past it.
                val now = System.nanoTime()
                // Zero means no gap is being timed, so the first stalled pass starts the timer.
                if (lastProgress == 0L) lastProgress = now
                val gapWaitMs = (now - lastProgress) / 1_000_000
                if (gapWaitMs > 2_000) {
                    // Skipped sequences are never written and are not added to the failed count.
                    nextExpected = head.sequence
                    lastProgress = 0L
                    continue
                }
                // While stopping, give up on the gap after 250 ms of stall.
                if (stopping.get() && pending.size > 0 && gapWaitMs > 250) {
                    nextExpected = head.sequence
                    lastProgress = 0L
                    continue
                }
                // Wait for the missing sequence.
                Thread.sleep(2); continue
            }
            // Any in-order frame resets the gap timer.
            lastProgress = 0L
            val ef = pending.poll() ?: continue
            // Only this thread polls, so the polled frame is the head just checked.
            emit(ef)
            nextExpected += 1
        }
    }

    private fun emit(ef: EncodedFrame) {
        val bytes = ef.bytes
        if (bytes == null) {
            // A frame that failed to encode still uses its sequence slot, so later frames are not
            // held back.
            failed.incrementAndGet()
            return
        }
        try {
            blob?.write(bytes)
            // The blob now holds the bytes, so the offset advances even if the index write fails.
            offset += bytes.size
            index?.let { w ->
                w.write(
                    JsonObj()
                        .put("seq", ef.sequence)
                        .put("ts_ns", ef.correctedTimestampNs)
                        .put("ts_raw_ns", ef.rawTimestampNs)
                        .put("offset", offset - bytes.size)
                        .put("length", bytes.size)
                        .put("exposure_ns", ef.exposureNs)
                        .put("iso", ef.iso)
                        .build(),
                )
                w.newLine()
            }
            written.incrementAndGet()
            sinceFlush++
            if (sinceFlush >= flushEveryNFrames) {
                // The blob is synced before the index is flushed, so index lines do not reach
                // storage ahead of the bytes they point to.
                flushDurably()
                sinceFlush = 0
            }
        } catch (_: Exception) {
            failed.incrementAndGet()
        }
    }

    fun stop() {
        if (!running.get()) return
        stopping.set(true)
        // This waits for the drain, so the streams are closed only after the last write.
        thread?.join()
        thread = null
        running.set(false)
        flushDurably()
        blob?.close()
        index?.close()
        blob = null
        blobFile = null
        index = null
    }

    /** Flushes the blob, syncs it to storage, then flushes the index; errors are ignored. */
    private fun flushDurably() {
        try {
            blob?.flush()
            blobFile?.fd?.sync()
            index?.flush()
        } catch (_: Exception) {}
    }
}
