/*
 * Finds lyrics for a song by checking, in order, sidecar lyric files beside the audio file, a
 * memory map, a database cache, and an ID3 USLT tag inside MP3 files. When nothing is found it
 * falls back to generateAiLyric, which always fails. Every lyric found from a file is stored
 * through cacheLyric. cacheLyric writes the database row and the memory entry with the same
 * timestamp. loadLyric compares that timestamp with a sidecar file's modification time to decide
 * whether the file should replace the cached copy.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.data.local.LyricCacheQueries
import com.zenvibex.core.model.AppError
import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LyricRepositoryImpl(
    private val lyricCacheQueries: LyricCacheQueries
) : LyricRepository {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keyed by songId, this map mirrors database rows along with their write time, so repeat
     * lookups skip the query and the timestamp stays available for the sidecar freshness check.
     */
    private val memoryCache = ConcurrentHashMap<String, CachedLyric>()
    private val supportedExtensions = listOf("lrc", "krc", "qrc")

    private data class CachedLyric(val lyric: LyricResult, val cachedAtMs: Long)

    /**
     * With skipLocalFiles set, only embedded tags are consulted, and a hit overwrites any cached
     * entry. Otherwise a fresher sidecar beats the cache, the cache beats embedded tags, and the
     * AI fallback comes last.
     */
    override suspend fun loadLyric(songId: String, filePath: String, skipLocalFiles: Boolean): Result<LyricResult> {
        if (skipLocalFiles) {
            // Re-scan: skip local files, just check embedded
            val embedded = extractEmbeddedLyric(filePath)?.let { Result.success(it) }
                ?: Result.failure(AppError.LyricNotFound("重新查找未命中内嵌歌词: $filePath"))
            if (embedded.isSuccess) cacheLyric(songId, embedded.getOrThrow())
            return embedded
        }

        // Step 1: scan for sidecar lyric files
        val sidecar = loadNewestSidecar(filePath)
        // Check memory cache, then the database cache
        val warmCache = memoryCache[songId] ?: getCachedWithTime(songId)?.let { CachedLyric(it.first, it.second) }
            .also { if (it != null) memoryCache[songId] = it }
        // Prefer sidecar if it was modified after the cache entry
        if (sidecar != null && (warmCache == null || sidecar.second > warmCache.cachedAtMs)) {
            // The sidecar wins only when its lastModified is strictly greater than cachedAtMs: a
            // file edited at 1000 against a cache written at 900 is reloaded. Re-caching stamps a
            // new time, so later calls use the cache until the file changes again.
            cacheLyric(songId, sidecar.first)
            return Result.success(sidecar.first)
        }
        if (warmCache != null) {
            return Result.success(warmCache.lyric)
        }

        // Step 2: try embedded lyrics in audio file (only if no sidecar and no cache)
        val embedded = extractEmbeddedLyric(filePath)
        if (embedded != null) {
            cacheLyric(songId, embedded)
            return Result.success(embedded)
        }

        // Neither found
        return generateAiLyric(songId)
    }

    override suspend fun getCached(songId: String): LyricResult? {
        return getCachedWithTime(songId)?.first
    }

    /**
     * Returns null both when there is no row and when parsedJson no longer decodes, so an
     * unreadable row behaves like a cache miss.
     */
    private suspend fun getCachedWithTime(songId: String): Pair<LyricResult, Long>? = withContext(Dispatchers.IO) {
        val cache = lyricCacheQueries.getCachedLyric(songId).executeAsOneOrNull()
            ?: return@withContext null
        try {
            val lyric = json.decodeFromString<LyricResult>(cache.parsedJson)
            lyric to cache.updatedAt
        } catch (_: SerializationException) {
            null
        }
    }

    /**
     * The raw content is stored empty and only the parsed JSON is kept. The memory entry uses the
     * same now, so both caches agree on freshness.
     */
    override suspend fun cacheLyric(songId: String, lyric: LyricResult) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        lyricCacheQueries.cacheLyric(
            songId = songId,
            lyricType = lyric.lyricType,
            content = "",
            parsedJson = json.encodeToString(lyric),
            updatedAt = now
        )
        memoryCache[songId] = CachedLyric(lyric, now)
    }

    override suspend fun generateAiLyric(songId: String): Result<LyricResult> {
        // Always a failure, so loadLyric reports LicenseRequired whenever no lyric is found.
        return Result.failure(AppError.LicenseRequired("AI 歌词生成需要付费版，歌曲 ID: $songId"))
    }

    /**
     * Search for sidecar lyric files and return the newest one.
     */
    private fun loadNewestSidecar(filePath: String): Pair<LyricResult, Long>? {
        // This strips only the last extension: "/music/a.mp3" gives "/music/a", and the candidates
        // are "/music/a.lrc", "/music/a.krc" and "/music/a.qrc".
        val baseName = filePath.substringBeforeLast(".")
        val candidates = supportedExtensions.map { File("$baseName.$it") }.filter { it.exists() }
        // Candidates are tried newest first. A file that fails to read or parse is skipped and the
        // next older one is tried.
        for (file in candidates.sortedByDescending { it.lastModified() }) {
            try {
                val content = file.readText()
                val ext = file.extension.lowercase()
                val parsed = parseLyricContent(content, ext)
                if (parsed != null) return parsed to file.lastModified()
            } catch (_: Exception) { }
        }
        return null
    }

    companion object {
        // LRC timestamp pattern for validating embedded lyric content
        private val LRC_TIMESTAMP_REGEX = Regex("""\[\d{2}:\d{2}\.\d{2,3}]""")
    }

    /**
     * 直接从 ID3 标签读取内嵌歌词
     */
    private fun extractEmbeddedLyric(filePath: String): LyricResult? {
        // Only .mp3 paths are checked for embedded lyrics; any other path returns null here.
        if (!filePath.endsWith(".mp3", ignoreCase = true)) return null
        val content = readEmbeddedContent(File(filePath)) ?: return null
        // Require at least one LRC timestamp to distinguish real lyrics from arbitrary junk
        val validContent = if (LRC_TIMESTAMP_REGEX.containsMatchIn(content)) content else return null
        // The content reaches this point only if it contains at least one timestamp, so the
        // untimed fallback in parseLyricContent never applies to embedded text.
        return parseLyricContent(validContent, "lrc")
    }

    /**
     * Read embedded lyrics (USLT) from the ID3 tag of a file.
     */
    private fun readEmbeddedContent(file: File): String? {
        return try {
            Id3UsltReader.readFirstLyrics(file)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only the "lrc" extension fills lines; any other extension returns null.
     */
    private fun parseLyricContent(content: String, extension: String): LyricResult? {
        val lines = mutableListOf<LyricLine>()
        if (extension == "lrc") {
            val timeRegex = Regex("""\[(\d{2}):(\d{2})\.(\d{2,3})]""")
            for (line in content.lines()) {
                val trimmed = line.trim()
                // Match all timestamp tags in the line
                val matches = timeRegex.findAll(trimmed).toList()
                if (matches.isEmpty()) continue
                // Text after the last timestamp tag (consecutive tags like [00:01.00][00:02.00] may coexist)
                val lastMatchEnd = matches.last().range.last + 1
                // Lines made only of tags, or with text that trims to nothing, are dropped.
                val text = if (lastMatchEnd < trimmed.length) trimmed.substring(lastMatchEnd).trim() else ""
                if (text.isEmpty()) continue
                // Each tag produces its own line with the same text: "[00:01.00][00:02.00]Hi"
                // gives lines at 1000 and 2000 ms.
                for (tag in matches) {
                    lines.add(LyricLine.LineLevelLyric(startTimeMs = tagToMs(tag), text = text))
                }
            }
            // Repeated tags can put lines out of order, so the list is sorted by start time.
            if (lines.size > 1) lines.sortBy { it.startTimeMs }
        }
        // If no line carried a timestamp, each non-blank line is kept at 0 ms, so plain text still
        // yields a result.
        if (lines.isEmpty() && extension == "lrc") {
            for (line in content.lines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                lines.add(LyricLine.LineLevelLyric(startTimeMs = 0L, text = trimmed))
            }
        }
        if (lines.isEmpty()) return null
        val firstStart = lines.firstOrNull()?.startTimeMs ?: 0L
        // firstStart is the earliest start time, because the timed lines were sorted above.
        return LyricResult(lines.toList(), extension, false, firstStart)
    }

    /** Convert a regex MatchResult with 3 groups (mm:ss.xx tag) to milliseconds. */
    private fun tagToMs(tag: MatchResult): Long {
        val min = tag.groupValues[1].toIntOrNull() ?: 0
        val sec = tag.groupValues[2].toIntOrNull() ?: 0
        val frac = tag.groupValues[3]
        // Two fraction digits are hundredths and three are milliseconds: "[01:02.50]" gives 60000
        // + 2000 + 500 = 62500.
        val ms = if (frac.length == 2) frac.toIntOrNull()?.let { it * 10 } ?: 0 else frac.toIntOrNull() ?: 0
        return min * 60000L + sec * 1000L + ms
    }

    /** Clear the in-memory cache. */
    fun clearMemoryCache() { memoryCache.clear() }
}
