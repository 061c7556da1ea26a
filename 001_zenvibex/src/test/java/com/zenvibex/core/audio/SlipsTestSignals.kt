/*
 * Shared fixtures for the analysis, lyric and effect tests: a lazily built Koin graph of all three
 * modules, a synthetic metronome and a WAV writer. The graph is built on the first access of koin,
 * right after user.home is redirected, so the graph is created with that temporary folder as home.
 * Output from clickTrack can be passed to writeWav to get the same audio as a file on disk.
 */
package com.zenvibex.core.audio

import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.di.medleyAudioKoinModule
import com.zenvibex.core.data.di.desktopDataKoinModule
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Signals, WAV files and the Koin graph the analysis, lyric and effect tests share. */
object SlipsTestSignals {

    /** The program's three modules, under a temporary `user.home` set before anything reads it. */
    val koin: Koin by lazy {
        // Inside lazy, this runs once per JVM, before koinApplication builds the graph.
        System.setProperty("user.home", Files.createTempDirectory("zenvibex-home").toFile().apply { deleteOnExit() }.path)
        koinApplication { modules(desktopDataKoinModule, desktopAudioKoinModule, medleyAudioKoinModule) }.koin
    }

    /** A 10 ms decaying 1 kHz click on every beat, the first one [offsetMs] in. */
    fun clickTrack(bpm: Int, sampleRate: Int, seconds: Double, offsetMs: Int = 0): FloatArray {
        val pcm = FloatArray((sampleRate * seconds).toInt())
        val period = sampleRate * 60.0 / bpm
        // One hundredth of a second, 441 samples at 44100 Hz.
        val clickLen = sampleRate / 100
        var beat = sampleRate * offsetMs / 1000.0
        while (beat < pcm.size) {
            val start = beat.toInt()
            // minOf cuts the last click off at the array end.
            for (i in 0 until minOf(clickLen, pcm.size - start)) {
                // The factor exp(-5 i / clickLen) falls to about 0.7 % by the click's end.
                pcm[start + i] = (0.8 * exp(-5.0 * i / clickLen) * sin(2 * PI * 1000 * i / sampleRate)).toFloat()
            }
            beat += period
        }
        return pcm
    }

    /** Writes [pcm] as a 16-bit mono PCM WAV file. */
    fun writeWav(file: File, pcm: FloatArray, sampleRate: Int): File {
        val buf = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus the data.
        buf.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
        // fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, the sample rate, a byte rate of
        // rate * 2, block align 2 and 16 bits per sample.
        buf.putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(pcm.size * 2)
        // Clamping first keeps out-of-range floats from wrapping when cast to Short; -1 maps to
        // -32767.
        pcm.forEach { buf.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        file.writeBytes(buf.array())
        return file
    }
}
