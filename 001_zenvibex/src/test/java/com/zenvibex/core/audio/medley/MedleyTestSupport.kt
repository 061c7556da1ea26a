/*
 * Builds test audio from scratch. music synthesises a chord with clicks on a beat grid, writeWav
 * wraps the samples in a 44-byte WAV header, and wav and song turn that into a file and a Song.
 * The Koin graph is built once per JVM on first use and is shared by every test that reads koin.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.di.medleyAudioKoinModule
import com.zenvibex.core.data.di.desktopDataKoinModule
import com.zenvibex.core.model.Song
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/** The Koin graph as the desktop program joins it, under a temporary `user.home`, and test audio. */
object MedleyTestSupport {
    /**
     * Used both as the WAV header rate and to turn seconds into frames.
     */
    const val RATE = 44100

    val koin: Koin by lazy {
        // Set before the modules are created, so any paths built from user.home point into a
        // temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("medley-home").toString())
        koinApplication { modules(desktopDataKoinModule, desktopAudioKoinModule, medleyAudioKoinModule) }.koin
    }

    fun tempDir(): File = Files.createTempDirectory("medley").toFile()

    /** Writes 16-bit PCM at 44100 Hz; [frame] gives the samples of one frame (1 or 2 channels) in -1..1. */
    fun writeWav(file: File, frames: Int, channels: Int = 1, frame: (Int) -> FloatArray): File {
        val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Each sample is clamped to −1..1, scaled by 32767, rounded and written little-endian.
        for (i in 0 until frames) frame(i).forEach { data.putShort((it.coerceIn(-1f, 1f) * 32767).roundToInt().toShort()) }
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // For one second of mono there are 88200 data bytes and a RIFF size of 88236; the header
        // gives format 1, 16 bits and a block align of channels × 2.
        h.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(RATE).putInt(RATE * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data.capacity())
        file.writeBytes(h.array() + data.array())
        return file
    }

    /**
     * A song: a major or minor triad on [root] (semitones above C4), a click on every beat of [bpm]
     * from [phaseMs] with softer clicks on the triplets between.
     */
    fun music(seconds: Double, bpm: Int, root: Int, minor: Boolean = false, phaseMs: Double = 0.0): FloatArray {
        val n = (seconds * RATE).toInt()
        // Root, third (3 or 4 semitones), fifth and an octave below; root 7 gives about 392 Hz.
        val freqs = listOf(0, if (minor) 3 else 4, 7, -12).map { 261.63 * 2.0.pow((root + it) / 12.0) }
        // At 120 BPM a triplet is 7350 frames.
        val triplet = 60.0 / bpm / 3 * RATE
        return FloatArray(n) { i ->
            val t = i.toDouble() / RATE
            val chord = freqs.sumOf { sin(2 * PI * it * t) } * 0.06
            val pos = i - phaseMs * RATE / 1000
            // floor keeps k right for frames before the phase, where pos is negative, and
            // k.mod(3.0) stays non-negative for them.
            val k = floor(pos / triplet)
            val since = pos - k * triplet
            // A 441-frame (10 ms) 3 kHz burst; every third triplet is a beat at 0.5, the others
            // sound at 0.12.
            val click = if (since < 0.01 * RATE) {
                (if (k.mod(3.0) == 0.0) 0.5 else 0.12) * exp(-since / 80.0) * sin(2 * PI * 3000 * since / RATE)
            } else 0.0
            (chord + click).toFloat()
        }
    }

    /**
     * Always writes mono.
     */
    fun wav(dir: File, name: String, pcm: FloatArray): File =
        writeWav(File(dir, "$name.wav"), pcm.size) { floatArrayOf(pcm[it]) }

    fun song(id: String, file: File, seconds: Double, bpm: Int, genre: String) =
        Song(id = id, filePath = file.absolutePath, title = "title-$id", artist = "artist-$id", album = null,
            durationMs = (seconds * 1000).toLong(), bpm = bpm, genre = genre, sampleRate = RATE)
}
