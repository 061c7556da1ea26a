/*
 * Gives data tests an isolated Koin graph and real audio files. KoinDataTest points user.home at a
 * temporary folder before each test and builds the Koin application on the first koin access, so
 * the module sees that home. After the test it closes the application and restores the saved home.
 * run, makeAudio and makeMp3WithUslt shell out to ffmpeg and fail the test on a non-zero exit or a
 * minute's wait.
 */
package com.zenvibex.core.data

import com.zenvibex.core.data.di.desktopDataKoinModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * Loads `desktopDataKoinModule` as a program does, with `user.home` pointing at a fresh temporary folder, so each
 * test gets its own `~/.zenvibex/data/zenvibex.db`. Koin is closed after each test.
 */
abstract class KoinDataTest {
    @TempDir
    lateinit var tempDir: Path

    lateinit var home: File
    private var savedHome: String? = null
    private var app: KoinApplication? = null

    val koin: Koin
        get() = (app ?: koinApplication { modules(desktopDataKoinModule) }.also { app = it }).koin

    @BeforeEach
    fun pointHomeAtTempDir() {
        savedHome = System.getProperty("user.home")
        home = tempDir.resolve("home").toFile().apply { mkdirs() }
        System.setProperty("user.home", home.absolutePath)
    }

    @AfterEach
    fun closeKoin() {
        closeKoinApp()
        savedHome?.let { System.setProperty("user.home", it) }
    }

    /** Closes the Koin application; the next [koin] access loads the module again (a program restart). */
    fun closeKoinApp() {
        app?.close()
        // Cleared so the next access builds a new application over the same home and database
        // file.
        app = null
    }

    inline fun <reified T : Any> get(): T = koin.get()

    /** A folder for the test's audio and lyric files. */
    fun musicDir(): File = tempDir.resolve("music").toFile().apply { mkdirs() }
}

/** Runs a command, fails the test if it does not end with 0 within a minute, and returns its output. */
fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val out = ByteArrayOutputStream()
    // Output is drained to the end before waiting, so the process cannot stall on a full pipe;
    // stderr is merged in so a failure message shows it.
    process.inputStream.use { it.copyTo(out) }
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "timed out: ${command.joinToString(" ")}")
    val text = out.toString(Charsets.UTF_8)
    assertEquals(0, process.exitValue(), "${command.joinToString(" ")} failed:\n$text")
    return text
}

/**
 * Makes a sine tone with ffmpeg at 44100 Hz mono: [seconds] long, with the given metadata tags; the container comes
 * from the file's extension. [extra] goes before the output name (e.g. muxer options).
 */
fun makeAudio(
    file: File,
    seconds: Double = 1.0,
    metadata: Map<String, String> = emptyMap(),
    extra: List<String> = emptyList(),
): File {
    file.parentFile.mkdirs()
    // The lavfi sine source generates the tone with no input file, and -y overwrites an existing
    // output.
    val cmd = mutableListOf(
        "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=$seconds",
    )
    metadata.forEach { (k, v) -> cmd += listOf("-metadata", "$k=$v") }
    // Placed after the metadata and right before the output path, where ffmpeg reads output
    // options.
    cmd += extra
    cmd += file.absolutePath
    run(*cmd.toTypedArray())
    return file
}

/**
 * Makes an mp3 whose ID3v2.3 tag carries a USLT frame with [lyrics] (UTF-16 with BOM, language "eng").
 *
 * ffmpeg 5.1 (Debian 12) is asked for no ID3v2 tag here, because with `-metadata lyrics=...` it writes the text in a
 * TXXX frame described "USLT", not in a USLT frame; the tag is built here instead, byte by byte, and put before the
 * MPEG frames that ffmpeg encoded.
 */
fun makeMp3WithUslt(file: File, lyrics: String, title: String = "Embedded", seconds: Double = 1.0): File {
    val audio = File(file.parentFile, file.nameWithoutExtension + ".notag.mp3")
    // No ID3v2 tag and no Xing frame, so the encoded file is bare MPEG frames and the tag built
    // below is the only one.
    makeAudio(audio, seconds, extra = listOf("-id3v2_version", "0", "-write_xing", "0"))
    val frames = ByteArrayOutputStream()
    // An ID3v2.3 frame: a four-letter id, the body size as a plain 32-bit big-endian number, two
    // zero flag bytes, then the body.
    fun frame(id: String, body: ByteArray) {
        frames.write(id.toByteArray(Charsets.ISO_8859_1))
        frames.write(byteArrayOf((body.size ushr 24).toByte(), (body.size ushr 16).toByte(), (body.size ushr 8).toByte(), body.size.toByte()))
        frames.write(byteArrayOf(0, 0))
        frames.write(body)
    }
    // The leading 0 marks the title as ISO-8859-1.
    frame("TIT2", byteArrayOf(0) + title.toByteArray(Charsets.ISO_8859_1))
    val bom = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
    frame(
        "USLT",
        byteArrayOf(1) + "eng".toByteArray(Charsets.ISO_8859_1) +
            bom + byteArrayOf(0, 0) + // empty description, then its UTF-16 terminator
            bom + lyrics.toByteArray(Charsets.UTF_16LE),
    )
    val body = frames.toByteArray()
    val size = body.size
    // ID3v2.3 header with no flags; its size is synchsafe, 7 bits per byte, so a 200-byte body is
    // written as 0, 0, 1, 72.
    val header = byteArrayOf(
        'I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0,
        ((size ushr 21) and 0x7F).toByte(), ((size ushr 14) and 0x7F).toByte(),
        ((size ushr 7) and 0x7F).toByte(), (size and 0x7F).toByte(),
    )
    file.writeBytes(header + body + audio.readBytes())
    audio.delete()
    return file
}
