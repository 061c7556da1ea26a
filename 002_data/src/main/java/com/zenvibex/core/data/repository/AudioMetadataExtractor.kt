package com.zenvibex.core.data.repository

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Extract audio file metadata including duration.
 */
fun extractAudioMetadata(filePath: String): AudioMetadataResult? {
    val ffprobePath = findFFprobe() ?: return null
    val jsonText = runFFprobe(ffprobePath, filePath) ?: return null
    return parseFFprobeOutput(jsonText)
}

/**
 * Extract audio duration in milliseconds.
 * Returns null if ffprobe fails or duration cannot be determined or is not positive.
 */
fun probeAudioDurationMs(filePath: String): Long? {
    val metadata = extractAudioMetadata(filePath)
    // Filters out the 0 used for a missing duration.
    return metadata?.duration?.takeIf { it > 0 }
}

/**
 * Find ffprobe executable: check ~/.zenvibex/bin/ first, then the embedded resource,
 * then fall back to system PATH.
 */
fun findFFprobe(): String? {
    val ext = if (isWindows()) ".exe" else ""
    val toolName = "ffprobe$ext"
    val binDir = File(System.getProperty("user.home"), ".zenvibex/bin")
    val bundled = File(binDir, toolName)
    // Order is the user bin directory, then the embedded copy, then each PATH entry.
    if (bundled.exists() && bundled.canExecute()) return bundled.absolutePath

    val extracted = extractEmbeddedFFprobe(binDir, toolName)
    if (extracted != null) return extracted.absolutePath

    val pathEnv = System.getenv("PATH") ?: return null
    for (dir in pathEnv.split(File.pathSeparator)) {
        // Empty PATH entries are skipped.
        if (dir.isBlank()) continue
        val candidate = File(dir, toolName)
        if (candidate.exists() && candidate.canExecute()) return candidate.absolutePath
    }
    return null
}

/**
 * Extract ffprobe binary from JAR resources to ~/.zenvibex/bin/ if not already present.
 */
private fun extractEmbeddedFFprobe(binDir: File, toolName: String): File? {
    val resourcePath = "ffprobe/$toolName"
    val stream = Thread.currentThread().contextClassLoader?.getResourceAsStream(resourcePath)
        ?: ClassLoader.getSystemClassLoader().getResourceAsStream(resourcePath)
        ?: return null

    binDir.mkdirs()
    val target = File(binDir, toolName)

    // A non-empty file already there is reused as is; an empty one is overwritten.
    if (target.exists() && target.length() > 0) {
        if (!isWindows()) target.setExecutable(true)
        return target
    }

    return try {
        stream.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        if (!isWindows()) target.setExecutable(true)
        target
    } catch (_: Exception) {
        // A copy that broke off is removed, so the next run does not reuse it as whole.
        target.delete()
        null
    }
}

private fun isWindows(): Boolean =
    System.getProperty("os.name").lowercase().contains("windows")

/**
 * Run ffprobe to output JSON metadata. Returns null on failure.
 */
fun runFFprobe(ffprobePath: String, filePath: String): String? {
    return try {
        // With "-v quiet", the merged stderr adds no log lines, so the text stays pure JSON.
        val process = ProcessBuilder(
            ffprobePath,
            "-v", "quiet",
            "-print_format", "json",
            "-show_format", "-show_streams",
            filePath
        )
            .redirectErrorStream(true)
            .start()

        // Read all output before waiting, since a full pipe would block ffprobe and waitFor would
        // never see it exit.
        val text = process.inputStream.use { input ->
            String(input.readBytes(), Charsets.UTF_8)
        }
        // readBytes returns only once ffprobe closes its output, so this 30 second limit counts
        // from then.
        val finished = process.waitFor(FFPROBE_TIMEOUT_SEC, java.util.concurrent.TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            return null
        }
        if (process.exitValue() != 0) {
            return null
        }
        text
    } catch (_: Exception) {
        null
    }
}

/**
 * Parse ffprobe JSON output to extract metadata.
 * Returns null if JSON parsing fails or the format section is missing.
 */
fun parseFFprobeOutput(jsonText: String): AudioMetadataResult? {
    val json = Json { ignoreUnknownKeys = true }

    val root = runCatching { json.parseToJsonElement(jsonText).jsonObject }.getOrElse { return null }
    // Only "format" is required; missing tags or streams just leave fields null or 0.
    val format = runCatching { root["format"]?.jsonObject }.getOrNull() ?: return null
    val tags = runCatching { format["tags"]?.jsonObject }.getOrNull()
    val streams = runCatching { root["streams"]?.jsonArray }.getOrNull()
    // Non-object entries are dropped and the first stream whose codec_type is "audio" is used,
    // skipping video streams.
    val primaryAudioStream = streams
        ?.mapNotNull { runCatching { it.jsonObject }.getOrNull() }
        ?.firstOrNull { stream ->
            runCatching { stream["codec_type"]?.jsonPrimitive?.content == "audio" }.getOrDefault(false)
        }

    val title = tags.tagText("title")
    val artist = tags.tagText("artist")
    val album = tags.tagText("album")

    val durationSec = runCatching { format["duration"]?.jsonPrimitive?.content?.toDoubleOrNull() }.getOrNull()
    // Seconds are truncated to whole milliseconds, e.g. "183.4567" gives 183456; a missing
    // duration becomes 0.
    val durationMs = durationSec?.let { (it * 1000).toLong() } ?: 0L

    val sampleRate = runCatching {
        primaryAudioStream?.get("sample_rate")?.jsonPrimitive?.content?.toIntOrNull()
    }.getOrNull() ?: 0
    val bitDepth = runCatching {
        primaryAudioStream?.get("bits_per_sample")?.jsonPrimitive?.content?.toIntOrNull()
    }.getOrNull() ?: 0

    return AudioMetadataResult(
        title = title,
        artist = artist,
        album = album,
        duration = durationMs,
        sampleRate = sampleRate,
        bitDepth = bitDepth,
    )
}

private fun JsonObject?.tagText(key: String): String? {
    // Tags that are blank after trimming are returned as null. The key is matched in any case,
    // as Vorbis comments are usually written in capitals (TITLE, ARTIST).
    val tag = this?.entries?.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    val value = runCatching { tag?.jsonPrimitive?.content?.trim() }.getOrNull() ?: return null
    return value.takeIf { it.isNotEmpty() }
}

private const val FFPROBE_TIMEOUT_SEC = 30L
