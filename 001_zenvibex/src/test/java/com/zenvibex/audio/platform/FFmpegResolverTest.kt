/*
 * Tests the ffmpeg lookup in two ways: against this JVM's own PATH, and in child JVMs whose home
 * folder, PATH and class path are set by the test. The in-process test checks that a found binary
 * answers -version, and that invalidate leaves the same answer. The two other tests start
 * FFmpegResolverProbeMain through probe, which reads the child's merged output before waiting on
 * it. They compare that output line by line. In its default mode the probe prints the lookup after
 * each change to a script in the app folder, so the assertions can tell a cached miss from a fresh
 * search.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class FFmpegResolverTest {

    // A22
    @Test
    fun `finds a working ffmpeg, and finds it again after invalidate`() {
        // assertNotNull fails here if no ffmpeg is reachable from this JVM, and otherwise hands
        // back the non-null path.
        val path = assertNotNull(FFmpegResolver.find())
        assertTrue(FFmpegResolver.isAvailable())
        val version = ProcessBuilder(path, "-version").redirectErrorStream(true).start()
        assertTrue(version.inputStream.bufferedReader().readText().startsWith("ffmpeg version"))
        FFmpegResolver.invalidate()
        assertEquals(path, FFmpegResolver.find())
    }

    /**
     * The resolver reads `user.home` and PATH once per process, so this runs [FFmpegResolverProbeMain]
     * in a child JVM whose home is a temporary folder and whose PATH holds no ffmpeg.
     */
    @Test
    fun `a failed search is cached until invalidate, and the app folder wins once its binary runs`() {
        val home = Files.createTempDirectory("zv-ffmpeg-home").toFile()
        val emptyPath = File(home, "emptybin").apply { mkdirs() }
        try {
            val out = probe(home, emptyPath.absolutePath, System.getProperty("java.class.path"))
            val exe = File(home, ".zenvibex/bin/ffmpeg").absolutePath
            // Blank lines are dropped. The five expected lines are, in order: the first find with
            // isAvailable, the cached miss, the failing script, the cached miss again, and the
            // script's path once it exits 0.
            assertEquals(listOf("null false", "null", "null", "null", exe), out.lines().filter { it.isNotBlank() }, out)
        } finally {
            home.deleteRecursively()
        }
    }

    @Test
    fun `an embedded binary that cannot be written to the app folder leaves the search to PATH`() {
        val system = File(assertNotNull(FFmpegResolver.find()))
        val home = Files.createTempDirectory("zv-ffmpeg-home").toFile()
        try {
            // A file where the app folder should be, so the bundled copy cannot be written.
            File(home, ".zenvibex").mkdirs()
            File(home, ".zenvibex/bin").writeText("not a folder")
            val resources = File(home, "resources").apply { File(this, "ffmpeg").mkdirs() }
            File(resources, "ffmpeg/ffmpeg").writeText("bundled")
            // The resources folder comes first on the class path, so its ffmpeg/ffmpeg file is
            // visible as a class-path resource of that name.
            val classPath = resources.absolutePath + File.pathSeparator + System.getProperty("java.class.path")
            // PATH holds only the folder of the system binary, so the expected single line is that
            // binary's absolute path.
            val out = probe(home, system.parent, classPath, "find")
            assertEquals(system.absolutePath, out.trim(), out)
        } finally {
            home.deleteRecursively()
        }
    }

    /** Runs [FFmpegResolverProbeMain] in a child JVM with the given home, PATH and class path, and returns its output. */
    private fun probe(home: File, path: String, classPath: String, vararg args: String): String {
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val pb = ProcessBuilder(java, "-Duser.home=${home.absolutePath}", "-cp", classPath,
            FFmpegResolverProbeMain::class.java.name, *args).redirectErrorStream(true)
        // Replaces the inherited PATH, so the child searches only the given folder.
        pb.environment()["PATH"] = path
        val p = pb.start()
        // Reads to end of stream before waitFor, so a child that fills the pipe cannot block; the
        // 60 s wait then fails the assertion if the child is still running.
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return out
    }
}

object FFmpegResolverProbeMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // The find mode prints a single line and skips the script sequence below.
        if (args.firstOrNull() == "find") return println(FFmpegResolver.find())
        println("${FFmpegResolver.find()} ${FFmpegResolver.isAvailable()}")
        val exe = File(System.getProperty("user.home"), ".zenvibex/bin/ffmpeg").apply { parentFile.mkdirs() }
        // The script exits 1, so the binary is present but does not run successfully.
        exe.writeText("#!/bin/sh\nexit 1\n"); exe.setExecutable(true)
        println(FFmpegResolver.find()) // cached miss
        FFmpegResolver.invalidate()
        println(FFmpegResolver.find()) // present but fails -version
        exe.writeText("#!/bin/sh\nexit 0\n")
        println(FFmpegResolver.find()) // still the cached miss
        FFmpegResolver.invalidate()
        println(FFmpegResolver.find())
    }
}
