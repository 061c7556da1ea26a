/*
 * Keeps one JSON-encoded tag list per song in a SQLDelight table, served as a live map of all
 * songs or as a one-off read for a single song. Writes drop repeated tags before encoding, and an
 * empty list deletes the row, so a missing row and a cleared song both read back as empty.
 * Path-based writes and songIdForPath both hash the path with generateSongId, so they produce the
 * same key. All database calls run on Dispatchers.IO.
 */
package com.zenvibex.core.data.repository

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.asFlow
import com.zenvibex.core.data.local.SongAutoTagsQueries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.security.MessageDigest

class AutoTagRepositoryImpl(
    private val songAutoTagsQueries: SongAutoTagsQueries,
) : AutoTagRepository {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every table change re-runs the full query and rebuilds the whole map, keyed by songId and
     * decoded by parseTags.
     */
    override fun observeAllAutoTags(): Flow<Map<String, List<String>>> =
        songAutoTagsQueries.getAllAutoTags()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows ->
                rows.associate { row -> row.songId to parseTags(json, row.tagsJson) }
            }

    override suspend fun getAutoTags(songId: String): List<String> = withContext(Dispatchers.IO) {
        songAutoTagsQueries.getAutoTags(songId)
            .executeAsOneOrNull()
            ?.let { parseTags(json, it.tagsJson) }
            ?: emptyList()
    }

    // An empty tag list removes the stored row instead of saving "[]".
    override suspend fun replaceAutoTags(songId: String, tags: List<String>) = withContext(Dispatchers.IO) {
        // distinct keeps first-seen order, so ["rock","pop","rock"] is stored as ["rock","pop"].
        val distinctTags = tags.distinct()
        if (distinctTags.isEmpty()) {
            songAutoTagsQueries.deleteAutoTags(songId)
        } else {
            songAutoTagsQueries.replaceAutoTags(
                songId = songId,
                tagsJson = json.encodeToString(
                    ListSerializer(String.serializer()),
                    distinctTags,
                ),
            )
        }
    }

    override suspend fun replaceAutoTagsForPath(filePath: String, tags: List<String>) {
        // Needs no withContext of its own, because replaceAutoTags already switches to IO.
        replaceAutoTags(generateSongId(filePath), tags)
    }

    override fun songIdForPath(filePath: String): String = generateSongId(filePath)

    override suspend fun deleteAutoTags(songId: String) = withContext(Dispatchers.IO) {
        songAutoTagsQueries.deleteAutoTags(songId)
    }
}

// Song ids are the lowercase hex MD5 of the file path.
fun generateSongId(filePath: String): String {
    val digest = MessageDigest.getInstance("MD5")
    // The path is encoded as UTF-8 and each of the 16 digest bytes becomes two hex digits, giving
    // 32 characters.
    return digest.digest(filePath.toByteArray()).joinToString("") { "%02x".format(it) }
}
