/*
 * Deletes the song stored for a file path together with its cached lyrics, and returns the deleted
 * song mapped to the domain model. Both deletes run inside the transaction opened on songQueries.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.data.local.LyricCacheQueries
import com.zenvibex.core.data.local.SongQueries
import com.zenvibex.core.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 路径级歌曲清理工具。
 *
 * 按文件路径清理对应歌曲及其歌词缓存。
 */
class SongCleanupService(
    private val songQueries: SongQueries,
    private val lyricCacheQueries: LyricCacheQueries
) {
    suspend fun cleanupByPath(filePath: String): Song? = withContext(Dispatchers.IO) {
        // No song for this path means null is returned and nothing is deleted.
        val song = songQueries.getSongByPath(filePath).executeAsOneOrNull() ?: return@withContext null
        songQueries.transaction {
            songQueries.deleteSongById(song.id)
            lyricCacheQueries.deleteCachedLyric(song.id)
        }
        // The row was read before the delete, so it can still be mapped after it is gone.
        song.toDomain()
    }
}
