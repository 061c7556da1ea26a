package com.zenvibex.audio.platform

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Resolves an FFmpeg executable for the current platform.
 *
 * Discovery order:
 * 1. App data directory (~/.zenvibex/bin/)
 * 2. Embedded resource (ffmpeg/{exe})
 * 3. System PATH
 *
 * Validates the binary can actually execute.
 */
object FFmpegResolver {

    /**
     * Try 1 and extraction share this directory, so a successfully extracted binary is found by
     * try 1 after invalidate().
     */
    private val binDir: File = File(System.getProperty("user.home"), ".zenvibex/bin")

    private val exeName: String = if (isWindows()) "ffmpeg.exe" else "ffmpeg"

    /**
     * Set only after resolvedPath is written; since both are volatile, a reader that sees true
     * also sees the path.
     */
    @Volatile
    private var resolved: Boolean = false

    @Volatile
    private var resolvedPath: String? = null

    /**
     * Find a working FFmpeg executable.
     * Validates the binary by running `ffmpeg -version`.
     * @return absolute path to ffmpeg executable, or null if not found
     */
    @Synchronized
    fun find(): String? {
        // A failed search is cached too: null is returned without retrying until invalidate()
        // runs.
        if (resolved) return resolvedPath

        // Try 1: App data directory
        val appDirExe = File(binDir, exeName)
        if (appDirExe.exists() && appDirExe.canExecute() && isAlive(appDirExe)) {
            resolvedPath = appDirExe.absolutePath
            resolved = true
            return resolvedPath
        }

        // Try 2: Extract from classpath resources. A copy that cannot be written (an unwritable
        // app folder, a busy binary) leaves the search to PATH.
        val extracted = runCatching { extractEmbedded() }.getOrNull()
        if (extracted != null && isAlive(extracted)) {
            resolvedPath = extracted.absolutePath
            resolved = true
            return resolvedPath
        }

        // Try 3: System PATH
        val systemExe = findInPath()
        // A PATH hit that fails the -version check still marks the search resolved, with a null
        // path.
        resolvedPath = systemExe?.takeIf { isAlive(it) }?.absolutePath
        resolved = true
        return resolvedPath
    }

    /** Force re-discovery on next call. */
    fun invalidate() {
        // Clearing the flag alone makes the next find() repeat all three tries; the path is nulled
        // as well.
        resolved = false
        resolvedPath = null
    }

    /**
     * Verify the binary actually runs and exits successfully within 2 seconds.
     */
    private fun isAlive(exe: File): Boolean {
        // A failure to start the process, such as a missing or non-executable file, yields false
        // instead of throwing.
        return runCatching {
            val process = ProcessBuilder(exe.absolutePath, "-version")
                .redirectErrorStream(true)
                .start()
            // A binary still running after 2 seconds counts as not alive, even if it would later
            // exit with 0, and is killed.
            val finished = process.waitFor(2, TimeUnit.SECONDS)
            if (!finished) process.destroyForcibly()
            finished && process.exitValue() == 0
        }.getOrDefault(false)
    }

    /** Check if FFmpeg is available. */
    fun isAvailable(): Boolean = find() != null

    /** Extract embedded FFmpeg from classpath to app data directory. */
    private fun extractEmbedded(): File? {
        val resourcePath = "ffmpeg/$exeName"
        // Returns null when there is no class loader or the resource is not bundled, so find()
        // moves on to PATH.
        val inputStream: InputStream = javaClass.classLoader
            ?.getResourceAsStream(resourcePath)
            ?: return null

        return inputStream.use { stream ->
            binDir.mkdirs()
            val outFile = File(binDir, exeName)

            // Skip extraction if file exists and is the same size
            if (outFile.exists() && outFile.length() > 0 && outFile.length() == stream.available().toLong()) {
                // The executable bit is set on reuse too, because try 1 only accepts files where
                // canExecute() is true. Windows skips this.
                if (!isWindows()) {
                    outFile.setExecutable(true)
                }
                return outFile
            }

            // FileOutputStream truncates any existing file of a different length, so a stale copy
            // is fully replaced.
            FileOutputStream(outFile).use { output ->
                stream.copyTo(output)
            }

            if (!isWindows()) {
                outFile.setExecutable(true)
            }

            outFile
        }
    }

    /** Search system PATH for ffmpeg. */
    private fun findInPath(): File? {
        val pathEnv = System.getenv("PATH") ?: return null
        // Entries are searched in PATH order and the first existing executable wins; find() then
        // runs the -version check.
        for (dir in pathEnv.split(File.pathSeparator)) {
            // An empty parent would resolve against a system default directory instead of naming a
            // real PATH entry.
            if (dir.isBlank()) continue
            val candidate = File(dir, exeName)
            if (candidate.exists() && candidate.canExecute()) {
                return candidate
            }
        }
        return null
    }

    private fun isWindows(): Boolean {
        return System.getProperty("os.name").lowercase().contains("windows")
    }
}
