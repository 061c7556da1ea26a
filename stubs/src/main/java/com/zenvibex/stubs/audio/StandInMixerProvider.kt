// Stand-in audio output device for machines without a sound card, used by the tests: the provider,
// found by javax.sound through META-INF/services, and its one mixer, which gives StandInSourceDataLines.
package com.zenvibex.stubs.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

class StandInMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(StandInMixer.info)

    override fun getMixer(info: Mixer.Info?): Mixer {
        require(info == null || info == StandInMixer.info) { "Not this provider's mixer: $info" }
        return StandInMixer
    }
}

object StandInMixer : Mixer {
    val info = object : Mixer.Info("Stand-in output", "zenvibex stubs", "Plays to memory in real time", "1.0") {}
    private val lineInfo = DataLine.Info(SourceDataLine::class.java, StandInSourceDataLine.FORMAT)

    override fun getMixerInfo(): Mixer.Info = info
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(lineInfo)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = if (isLineSupported(info)) arrayOf(lineInfo) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    override fun isLineSupported(info: Line.Info): Boolean = info.matches(lineInfo)
    override fun getLine(info: Line.Info): Line {
        require(isLineSupported(info)) { "Line not supported: $info" }
        return StandInSourceDataLine()
    }
    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    override fun getSourceLines(): Array<Line> = StandInSourceDataLine.opened.filter { it.isOpen }.toTypedArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean): Unit = throw IllegalArgumentException("Synchronization not supported")
    override fun unsynchronize(lines: Array<out Line>?) {}
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = false

    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    /**
     * open and close do nothing and isOpen stays true, unlike the javax.sound Line contract, where
     * a line reports false after close. Added listeners are ignored, so they never get OPEN or
     * CLOSE events.
     */
    override fun open() {}
    override fun close() {}
    override fun isOpen(): Boolean = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}
