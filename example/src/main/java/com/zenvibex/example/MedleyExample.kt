/*
 * Runs the whole core once from the command line. It starts Koin with the data, audio and medley
 * modules and imports each given file. The songs it can read go to MedleyOrchestrator, and the
 * chosen order, cut points, score and warnings are printed. It then writes the sequence both as a
 * rendered WAV and as a .medley file, and stops the global Koin in finally, whichever way the run
 * ends.
 */
package com.zenvibex.example

import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.di.medleyAudioKoinModule
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.data.di.desktopDataKoinModule
import com.zenvibex.core.data.repository.MusicRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * What a desktop program does with this core: import audio files, orchestrate a medley of them,
 * export it to a WAV file and save it as a `.medley` file.
 *
 * Arguments: the output folder, then two or more audio files.
 */
fun main(args: Array<String>) = runBlocking {
    // Fewer than two arguments means there is no output folder plus audio file. Koin has not
    // started yet, so returning here needs no cleanup.
    if (args.size < 2) {
        println("usage: <output folder> <audio file> <audio file> ...")
        return@runBlocking
    }
    val outDir = File(args[0]).apply { mkdirs() }
    val koin = startKoin { modules(desktopDataKoinModule, desktopAudioKoinModule, medleyAudioKoinModule) }.koin
    try {
        val music = koin.get<MusicRepository>()
        // Files that cannot be imported are reported and dropped by mapNotNull, so only readable
        // songs reach the orchestrator.
        val songs = args.drop(1).mapNotNull { path ->
            val song = music.importSong(File(path).absolutePath)
            if (song == null) println("Cannot read $path") else
                println("Imported ${song.title} (${song.artist}), ${song.formattedDuration}")
            song
        }

        val result = try {
            koin.get<MedleyOrchestrator>().orchestrate(songs)
        } catch (e: IllegalArgumentException) {
            println("Cannot orchestrate: ${e.message}")
            return@runBlocking
        }
        val sequence = result.sequence
        println("Order: " + sequence.segments.joinToString(" -> ") { it.songTitle })
        sequence.segments.forEachIndexed { i, seg ->
            println("  ${i + 1}. ${seg.songTitle}: ${seg.cutInPointMs} ms .. ${seg.cutOutPointMs} ms, " +
                "out ${seg.transitionOut.type} ${seg.transitionOut.durationMs} ms")
        }
        println("Score: %.3f".format(result.scoreReport.overallScore))
        result.warnings.forEach { println("Warning: $it") }

        val wav = File(outDir, "medley.wav")
        // Both exports return a Result and report failure by message, so a failed WAV export does
        // not stop the .medley save.
        koin.get<MedleyExporter>().export(sequence, wav)
            .onSuccess { println("Wrote ${it.absolutePath} (${it.length()} bytes)") }
            .onFailure { println("Export failed: ${it.message}") }
        val medleyFile = File(outDir, "medley.medley")
        koin.get<MedleyIO>().export(sequence, medleyFile)
            .onSuccess { println("Wrote ${medleyFile.absolutePath}") }
            .onFailure { println("Save failed: ${it.message}") }
    } finally {
        stopKoin()
    }
}
