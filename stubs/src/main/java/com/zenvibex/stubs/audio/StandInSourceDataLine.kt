// Stand-in audio output device for machines without a sound card, used by the tests: a SourceDataLine
// for PCM_SIGNED 16-bit little-endian stereo 44100 Hz that plays at the real-time rate into memory.
// write blocks while the buffer is full; the buffer drains only while the line is started; stop,
// close and flush from another thread release a blocked writer, which returns the count written so
// far. Each opened line is listed in [opened], and [played] gives the bytes it has played so far,
// so a test can check what was heard; [stalled] holds every line's play head, as a stuck device would.
package com.zenvibex.stubs.audio

import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.withLock

class StandInSourceDataLine : SourceDataLine {
    companion object {
        val FORMAT = AudioFormat(44100f, 16, 2, true, false)
        /** Every line opened so far, in the order they were opened. A test may clear it. */
        val opened = CopyOnWriteArrayList<StandInSourceDataLine>()
        /** While true, no line plays: writers stay blocked once the buffer is full. */
        @Volatile var stalled = false
    }

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val received = ByteArrayOutputStream()
    private var playedBytes = 0L
    private var open = false
    private var running = false
    private var tickNanos = 0L
    /** Counts stop, close and flush calls; a writer blocked across one of them returns. */
    private var releases = 0
    private var bufferBytes = 0
    private val frameSize = FORMAT.frameSize

    /** The bytes this line has played so far (received and drained at the real-time rate). */
    fun played(): ByteArray = lock.withLock { advance(); received.toByteArray().copyOf(playedBytes.toInt()) }

    private fun queued(): Long = received.size() - playedBytes

    /** Moves the play head by the frames due since the last tick; an empty buffer does not bank time. */
    private fun advance() {
        if (!running) return
        val now = System.nanoTime()
        if (stalled) { tickNanos = now; return }
        val due = (now - tickNanos) * FORMAT.frameRate.toLong() / 1_000_000_000L
        val frames = minOf(due, queued() / frameSize)
        playedBytes += frames * frameSize
        tickNanos = if (frames < due) now else tickNanos + frames * 1_000_000_000L / FORMAT.frameRate.toLong()
    }

    /** Without a buffer size the buffer holds 500 ms, as the JDK's lines do. */
    override fun open(format: AudioFormat, bufferSize: Int) {
        require(format.matches(FORMAT)) { "Unsupported format: $format" }
        lock.withLock {
            if (open) return
            bufferBytes = if (bufferSize > 0) maxOf(bufferSize / frameSize, 1) * frameSize else FORMAT.frameRate.toInt() / 2 * frameSize
            open = true
        }
        opened += this
    }
    override fun open(format: AudioFormat) = open(format, AudioSystem.NOT_SPECIFIED)
    override fun open() = open(FORMAT)

    override fun write(b: ByteArray, off: Int, len: Int): Int {
        require(len >= 0 && len % frameSize == 0) { "illegal request to write non-integral number of frames ($len bytes, frameSize = $frameSize bytes)" }
        if (off < 0 || off + len > b.size) throw ArrayIndexOutOfBoundsException(off + len)
        var done = 0
        lock.withLock {
            val release = releases
            while (done < len && open && releases == release) {
                advance()
                val room = (bufferBytes - queued()).toInt()
                if (room > 0) {
                    val n = minOf(room, len - done)
                    received.write(b, off + done, n)
                    done += n
                } else changed.await(2, TimeUnit.MILLISECONDS)
            }
        }
        return done
    }

    /** Blocks until all is played; on a stopped line, until it is started again, or closed. */
    override fun drain() {
        lock.withLock { while (open && run { advance(); queued() > 0 }) changed.await(2, TimeUnit.MILLISECONDS) }
    }

    /** Drops the bytes not yet played. */
    override fun flush() {
        lock.withLock {
            advance()
            val kept = received.toByteArray().copyOf(playedBytes.toInt())
            received.reset()
            received.write(kept, 0, kept.size)
            releases++
            changed.signalAll()
        }
    }

    override fun start() {
        lock.withLock {
            if (open && !running) { running = true; tickNanos = System.nanoTime() }
            changed.signalAll()
        }
    }

    override fun stop() {
        lock.withLock { advance(); running = false; releases++; changed.signalAll() }
    }

    /** Unplayed bytes are dropped; a writer blocked in [write] returns with the count written so far. */
    override fun close() {
        lock.withLock { advance(); running = false; open = false; releases++; changed.signalAll() }
    }

    override fun isOpen(): Boolean = lock.withLock { open }
    override fun isRunning(): Boolean = lock.withLock { running }
    override fun isActive(): Boolean = lock.withLock { advance(); running && queued() > 0 }
    override fun getFormat(): AudioFormat = FORMAT
    override fun getBufferSize(): Int = bufferBytes
    override fun available(): Int = lock.withLock { advance(); if (open) (bufferBytes - queued()).toInt() else 0 }
    override fun getFramePosition(): Int = longFramePosition.toInt()
    override fun getLongFramePosition(): Long = lock.withLock { advance(); playedBytes / frameSize }
    override fun getMicrosecondPosition(): Long = longFramePosition * 1_000_000L / FORMAT.frameRate.toLong()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = DataLine.Info(SourceDataLine::class.java, FORMAT)
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    /**
     * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvent ever reaches them, unlike
     * the JDK's lines, which notify their listeners of these changes.
     */
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}
