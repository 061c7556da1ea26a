/*
 * Builds what the player tests share: WAV files whose samples encode their own track and position,
 * a Koin application under a redirected user.home, an event collector, and a decoder that splits
 * the played bytes back into runs. Each koin call must be paired with close, since only close
 * restores user.home. runs reads the encoding that track writes, so the two change together.
 */
package com.zenvibex.core.audio.player

import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.di.medleyAudioKoinModule
import com.zenvibex.core.data.di.desktopDataKoinModule
import com.zenvibex.stubs.audio.StandInSourceDataLine
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * Shared by the player tests: WAV files whose every frame tells which file it is and where in it
 * (left = 2000 × (track + 1), right = −(frame / STEP) − 1), the Koin graph as the program joins
 * it, and what the stand-in audio line played, read back as runs of plain frames.
 */
object PlayerTestKit {
    const val STEP = 4
    const val RATE = 44100

    /**
     * Read when the object first loads, before any koin call redirects it.
     */
    private val realHome = System.getProperty("user.home")

    /** Singletons live in the modules' factories, so each test ends with [close]. */
    fun koin(home: File): KoinApplication {
        System.setProperty("user.home", home.path)
        return koinApplication { modules(desktopDataKoinModule, desktopAudioKoinModule, medleyAudioKoinModule) }
    }

    fun close(app: KoinApplication) {
        app.close()
        System.setProperty("user.home", realHome)
    }

    /** What [player] emits on its events from now on, collected until [scope] is cancelled. */
    fun events(player: PlayerWrapper, scope: CoroutineScope): List<PlayerEvent> = CopyOnWriteArrayList<PlayerEvent>().also { events ->
        scope.launch(start = CoroutineStart.UNDISPATCHED) { player.events.collect { events += it } }
    }

    fun wav(file: File, ms: Long, frame: (Int) -> Pair<Int, Int>): File {
        // Truncated to whole frames: 1500 ms gives 66150 frames of 4 bytes each, two 16-bit
        // channels.
        val frames = (ms * RATE / 1000).toInt()
        val bb = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Standard 44-byte PCM WAV header: the RIFF size counts the 36 header bytes after it plus
        // the data, then a 16-byte fmt chunk gives PCM, 2 channels, RATE, byte rate RATE × 4,
        // block align 4 and 16 bits.
        bb.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray())
        bb.putInt(16).putShort(1).putShort(2).putInt(RATE).putInt(RATE * 4).putShort(4).putShort(16)
        bb.put("data".toByteArray()).putInt(frames * 4)
        // toShort keeps the low 16 bits, so codes above 32767 wrap; code(15) = 32000 is the last
        // track that fits.
        for (i in 0 until frames) frame(i).let { (l, r) -> bb.putShort(l.toShort()).putShort(r.toShort()) }
        return file.apply { writeBytes(bb.array()) }
    }

    fun code(track: Int) = 2000 * (track + 1)

    /**
     * The right channel steps down every STEP frames: frames 0–3 give −1 and frames 4–7 give −2.
     */
    fun track(dir: File, track: Int, ms: Long): String =
        wav(File(dir, "t$track-$ms.wav"), ms) { i -> code(track) to -(i / STEP) - 1 }.path

    /** Everything the lines opened since [StandInSourceDataLine.opened] was cleared have played. */
    fun heard(): ByteArray = StandInSourceDataLine.opened.map { it.played() }.fold(ByteArray(0)) { a, b -> a + b }

    /**
     * 4 bytes per frame at 44.1 frames per ms: 17640 bytes is 100 ms.
     */
    fun heardMs(): Double = heard().size / 4 / 44.1

    fun samples(pcm: ByteArray): ShortArray =
        ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    /** Frames [atFrame, atFrame + frames) of the output came plainly from [track], [fromMs] to [toMs], in order. */
    data class Run(val track: Int, val fromMs: Double, val toMs: Double, val atFrame: Int, val frames: Int)

    /** The runs of plain frames (mixed or faded frames end a run); runs under [minFrames] are dropped. */
    fun runs(pcm: ByteArray, minFrames: Int = 44): List<Run> {
        val s = samples(pcm)
        val out = mutableListOf<Run>()
        var track = -1; var from = 0; var last = 0; var at = 0
        /**
         * toMs adds STEP because last is the first frame of its step.
         */
        fun close(end: Int) { if (track >= 0 && end - at >= minFrames) out += Run(track, from / 44.1, (last + STEP) / 44.1, at, end - at) }
        for (i in 0 until s.size / 2) {
            val l = s[2 * i].toInt(); val r = s[2 * i + 1].toInt()
            // Rounds to the nearest track: a left value of 4000 gives 5000 / 2000 − 1 = 1, and 0
            // gives −1.
            val t = (l + 1000) / 2000 - 1
            // A right value of −3 gives (3 − 1) × 4 = 8, the first frame of that step.
            val pos = (-r - 1) * STEP
            val plain = t >= 0 && abs(l - code(t)) <= 2 && r < 0
            // A plain frame of the same track at the same step or the next one extends the run;
            // anything else closes it.
            if (plain && t == track && pos - last in 0..STEP) { last = pos; continue }
            close(i)
            if (plain) { track = t; from = pos; last = pos; at = i } else track = -1
        }
        close(s.size / 2)
        return out
    }

    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    fun near(expected: Double, actual: Double, tolerance: Double, what: String) {
        if (abs(expected - actual) > tolerance) fail("$what: expected $expected ± $tolerance, was $actual")
    }
}
