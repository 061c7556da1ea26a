/*
 * Stores and loads per-song structure analysis caches in a SQL table, turning each
 * SongStructureCache into a blob through the serializer on write and back again on read. Every
 * method switches to the IO dispatcher. Reads return no cache for a missing row or a
 * deserialization exception. Writes upsert by song ID with the current time.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.data.local.SongStructureCacheQueries
import com.zenvibex.core.data.local.StructureCacheSerializer
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 结构分析缓存仓库。
 * 封装 SongStructureCache 的读写删除，内部用 StructureCacheSerializer 做序列化。
 *
 * 所有方法均 `withContext(Dispatchers.IO)`。
 * 反序列化失败时 get 返回 null 并记录警告日志，不抛异常。
 */
class StructureCacheRepository(
    private val queries: SongStructureCacheQueries,
    private val serializer: StructureCacheSerializer
) {
    companion object {
        private const val TAG = "StructureCacheRepo"
    }

    /** 读取缓存；不存在或反序列化失败返回 null */
    suspend fun get(songId: String): SongStructureCache? = withContext(Dispatchers.IO) {
        // A missing row returns null before the serializer is called.
        val entity = queries.getBySongId(songId).executeAsOneOrNull() ?: return@withContext null
        try {
            serializer.deserialize(songId, entity.structureBlob)
        } catch (e: Exception) {
            Log.w(TAG, "缓存反序列化失败，已忽略: $songId", e)
            null
        }
    }

    /** 批量读取缓存；无缓存的歌曲不出现在结果中 */
    suspend fun getBatch(songIds: List<String>): Map<String, SongStructureCache> =
        withContext(Dispatchers.IO) {
            if (songIds.isEmpty()) return@withContext emptyMap()
            val result = HashMap<String, SongStructureCache>(songIds.size)
            // 逐个查询每首歌的缓存
            songIds.forEach { songId ->
                val entity = queries.getBySongId(songId).executeAsOneOrNull() ?: return@forEach
                // Catching per song means one corrupt blob does not discard results already
                // collected; a null deserialize result is also left out.
                try {
                    serializer.deserialize(entity.songId, entity.structureBlob)?.let { cache ->
                        result[entity.songId] = cache
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "批量反序列化失败: ${entity.songId}", e)
                }
            }
            result
        }

    /** 写入/覆盖缓存 */
    suspend fun put(cache: SongStructureCache): Unit = withContext(Dispatchers.IO) {
        // Serializing before the upsert means a serializer exception leaves the stored row
        // unchanged.
        val blob = serializer.serialize(cache)
        queries.upsert(
            cache.songId,
            cache.cacheVersion.toLong(),
            blob,
            System.currentTimeMillis()
        )
    }

    /** 是否有该歌曲的有效缓存（缓存版本为 1 且 blob 未损坏） */
    suspend fun hasValid(songId: String): Boolean = withContext(Dispatchers.IO) {
        val entity = queries.getBySongId(songId).executeAsOneOrNull() ?: return@withContext false
        // Compared as a Long because put stores cacheVersion widened; because of &&, the blob is
        // checked only when the version matches.
        entity.cacheVersion == 1L
                && serializer.isValid(entity.structureBlob)
    }

    /** 清理过期缓存（当前缓存版本为 1） */
    suspend fun cleanExpired(): Unit = withContext(Dispatchers.IO) {
        queries.cleanExpired(1L)
    }

    /** 删除指定歌曲列表的缓存 */
    suspend fun deleteBySongIds(songIds: List<String>) = withContext(Dispatchers.IO) {
        if (songIds.isEmpty()) return@withContext
        // A single transaction makes the batch delete all-or-nothing.
        queries.transaction {
            songIds.forEach { queries.deleteBySongId(it) }
        }
    }
}
