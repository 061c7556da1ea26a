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
            val java = File(System.getProperty("java.home"), "bin/java").absolutePath
            val pb = ProcessBuilder(java, "-Duser.home=${home.absolutePath}", "-cp", System.getProperty("java.class.path"),
                FFmpegResolverProbeMain::class.java.name).redirectErrorStream(true)
            pb.environment()["PATH"] = emptyPath.absolutePath
            val p = pb.start()
            val out = p.inputStream.bufferedReader().readText()
            assertTrue(p.waitFor(60, TimeUnit.SECONDS))
            val exe = File(home, ".zenvibex/bin/ffmpeg").absolutePath
            assertEquals(listOf("null false", "null", "null", "null", exe), out.lines().filter { it.isNotBlank() }, out)
        } finally {
            home.deleteRecursively()
        }
    }
}

object FFmpegResolverProbeMain {
    @JvmStatic
    fun main(args: Array<String>) {
        println("${FFmpegResolver.find()} ${FFmpegResolver.isAvailable()}")
        val exe = File(System.getProperty("user.home"), ".zenvibex/bin/ffmpeg").apply { parentFile.mkdirs() }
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
