/*
 * Keeps the music library in a SQLDelight database through SongQueries and maps its rows to the
 * Song domain model. List and search reads are returned as Flows: asFlow re-runs the query when
 * SongQueries reports a change, and mapToList executes it on Dispatchers.IO. Single reads and
 * writes are suspend functions that switch to Dispatchers.IO. Importing looks a path up first,
 * then reads audio metadata, builds a SongEntity and hands it to insertSongs, which drops any path
 * flagged as removed. Custom tags are stored as a JSON string array and decoded by parseTags,
 * which falls back to an empty list.
 */
package com.zenvibex.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.zenvibex.core.data.local.SongQueries
import com.zenvibex.core.data.local.Songs
import com.zenvibex.core.data.local.entity.SongEntity
import com.zenvibex.core.model.MediaKind
import com.zenvibex.core.model.ScanResult
import com.zenvibex.core.model.Song
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 音乐库仓库实现 — 基于 SQLDelight 的持久化实现
 * 提供歌曲存储、查询、搜索、音频导入、扫描入库和参数调节持久化功能
 */
class MusicRepositoryImpl(
    private val songQueries: SongQueries
) : MusicRepository {

    /**
     * Shared encoder for tag lists; ignoreUnknownKeys only affects object decoding, so it changes
     * nothing for the plain string arrays used here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ===== 歌曲查询 =====

    override fun getAllSongs(): Flow<List<Song>> {
        return songQueries.getAllSongs()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { entities -> entities.map { it.toDomain() } }
    }

    override fun getAllSongsIncludingRemoved(): Flow<List<Song>> {
        return songQueries.getAllSongsIncludingRemoved()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { entities -> entities.map { it.toDomain() } }
    }

    override suspend fun setSongRemoved(id: String, removed: Boolean) {
        withContext(Dispatchers.IO) {
            songQueries.setSongRemoved(if (removed) 1L else 0L, id)
        }
    }

    /**
     * Returns null when no row matches the id.
     */
    override suspend fun getSongById(id: String): Song? {
        return withContext(Dispatchers.IO) {
            songQueries.getSongById(id).executeAsOneOrNull()?.toDomain()
        }
    }

    /**
     * importSong runs this same query on the path to avoid importing a file twice.
     */
    override suspend fun getSongByPath(filePath: String): Song? {
        return withContext(Dispatchers.IO) {
            songQueries.getSongByPath(filePath).executeAsOneOrNull()?.toDomain()
        }
    }

    /**
     * The query text is passed on unchanged, so any wildcard wrapping happens inside
     * searchSongsLike.
     */
    override fun searchSongs(query: String): Flow<List<Song>> {
        return songQueries.searchSongsLike(query)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { entities -> entities.map { it.toDomain() } }
    }

    // ===== 音频导入 =====

    /**
     * 导入音频文件：提取真实元数据并入库
     */
    override suspend fun importSong(filePath: String): Song? {
        return withContext(Dispatchers.IO) {
            // A path that is already stored is returned as it is, so importing it again neither
            // re-reads tags nor resets analysis or volume values.
            val existing = songQueries.getSongByPath(filePath).executeAsOneOrNull()
            if (existing != null) {
                return@withContext existing.toDomain()
            }

            // When extractAudioMetadata gives null, nothing is inserted and the caller gets null.
            val metadata = extractAudioMetadata(filePath) ?: return@withContext null

            // The id depends only on the path, so importing the same path again yields the same
            // id.
            val songId = generateId(filePath)
            val title = metadata.title ?: File(filePath).nameWithoutExtension
            val artist = metadata.artist ?: "未知歌手"
            val album = metadata.album ?: ""

            // Fields not passed here, such as bpm, tags and volumes, take SongEntity's defaults.
            val entity = SongEntity(
                id = songId,
                filePath = filePath,
                title = title,
                artist = artist,
                album = album,
                duration = metadata.duration,
                sampleRate = metadata.sampleRate,
                bitDepth = metadata.bitDepth,
                mediaKind = MediaKind.fromPath(filePath)
            )

            insertSongs(listOf(entity))

            // The Song is built from the entity in memory, not read back from the database.
            entity.toDomain()
        }
    }

    // ===== 扫描入库 =====

    override suspend fun scanMusic(): ScanResult {
        // Always throws NotImplementedError; the message points callers to MediaStoreScanner
        // obtained through Koin.
        throw NotImplementedError("scanMusic() 由 MediaStoreScanner 实现，请通过 Koin 注入后调用")
    }

    suspend fun insertSongs(entities: List<SongEntity>) {
        withContext(Dispatchers.IO) {
            // Removed paths are loaded once into a set before the transaction, so scans and
            // imports never bring a removed file back.
            val removedPaths = songQueries.getRemovedSongPaths().executeAsList().toSet()
            songQueries.transaction {
                // Every Int field is widened to Long to match the generated insertSong parameters;
                // the order of arguments must follow the SQL column order.
                entities.filter { it.filePath !in removedPaths }.forEach { entity ->
                    songQueries.insertSong(
                        entity.id,
                        entity.filePath,
                        entity.title,
                        entity.artist,
                        entity.album,
                        entity.duration,
                        entity.bpm.toLong(),
                        entity.energyLevel.toLong(),
                        entity.beatClarity.toLong(),
                        entity.mood.toLong(),
                        entity.userVocalVolume.toLong(),
                        entity.userAccompanimentVolume.toLong(),
                        entity.customTags,
                        entity.sampleRate.toLong(),
                        entity.bitDepth.toLong(),
                        entity.lastPlayed,
                        entity.genre,
                        entity.vocalGender.toLong(),
                        entity.musicalKey.toLong(),
                        entity.analysisStatus.toLong(),
                        entity.mediaKind.toLong()
                    )
                }
            }
        }
    }

    /**
     * 移除不存在的歌曲：同时清理本地文件被删除的记录
     */
    suspend fun removeMissingSongs(existingPaths: List<String>) {
        withContext(Dispatchers.IO) {
            // A set makes each membership check constant time while every row is walked.
            val pathSet = existingPaths.toSet()
            songQueries.transaction {
                songQueries.getAllSongs().executeAsList().forEach { song ->
                    if (song.filePath !in pathSet && !File(song.filePath).exists()) {
                        // This is a hard delete, unlike setSongRemoved, which only flags the row.
                        songQueries.deleteSongById(song.id)
                    }
                }
            }
        }
    }

    /**
     * 获取歌曲总数
     */
    suspend fun getSongCount(): Int {
        return withContext(Dispatchers.IO) {
            // The count comes back as Long and is narrowed to Int.
            songQueries.getSongCount().executeAsOne().toInt()
        }
    }

    // ===== 歌曲分析 =====

    override suspend fun updateSongAnalysis(id: String, bpm: Int, energy: Int, clarity: Int, mood: Int) {
        withContext(Dispatchers.IO) {
            // Values are widened to Long without any range check, unlike the volume settings.
            songQueries.updateAnalysis(bpm.toLong(), energy.toLong(), clarity.toLong(), mood.toLong(), id)
        }
    }

    // ===== 自定义标签 =====

    override suspend fun addCustomTag(id: String, tag: String) {
        withContext(Dispatchers.IO) {
            // An unknown id is ignored without error.
            val song = songQueries.getSongById(id).executeAsOneOrNull() ?: return@withContext
            // Malformed stored JSON decodes to an empty list, so adding a tag then replaces it
            // with a list holding only the new tag.
            val currentTags = parseTags(json, song.customTags).toMutableList()
            // Duplicates are skipped and nothing is written; for example ["chill"] plus "gym"
            // becomes ["chill","gym"], but adding "chill" again writes nothing.
            if (!currentTags.contains(tag)) {
                currentTags.add(tag)
                val newTagsJson = json.encodeToString(currentTags)
                songQueries.updateCustomTags(newTagsJson, id)
            }
        }
    }

    override suspend fun removeCustomTag(id: String, tag: String) {
        withContext(Dispatchers.IO) {
            val song = songQueries.getSongById(id).executeAsOneOrNull() ?: return@withContext
            val currentTags = parseTags(json, song.customTags).toMutableList()
            // The database is written only when the tag is present; remove drops just its first
            // occurrence.
            if (currentTags.contains(tag)) {
                currentTags.remove(tag)
                val newTagsJson = json.encodeToString(currentTags)
                songQueries.updateCustomTags(newTagsJson, id)
            }
        }
    }

    // ===== 参数调节持久化 =====

    /**
     * 保存 Vocal/Music 音量调节（限制在 0..100）并持久化
     */
    override suspend fun saveVolumeSettings(id: String, vocalVolume: Int, accompanimentVolume: Int) {
        withContext(Dispatchers.IO) {
            // Out-of-range input is clamped, not rejected: a value above Song.VOLUME_MAX is saved
            // as VOLUME_MAX, and a value below VOLUME_MIN is saved as VOLUME_MIN.
            val clampedVocal = vocalVolume.coerceIn(Song.VOLUME_MIN, Song.VOLUME_MAX)
            val clampedAccom = accompanimentVolume.coerceIn(Song.VOLUME_MIN, Song.VOLUME_MAX)
            songQueries.updateVolumeSettings(clampedVocal.toLong(), clampedAccom.toLong(), id)
        }
    }

    /**
     * 更新歌曲最近播放时间
     */
    override suspend fun updateLastPlayed(id: String, timestamp: Long) {
        withContext(Dispatchers.IO) {
            // The timestamp is stored as given, with no check against earlier values.
            songQueries.updateLastPlayed(timestamp, id)
        }
    }

    // ===== 全文搜索 =====

    suspend fun rebuildFtsIndex() {
        // 空实现，不执行任何操作
    }

    // ===== 内部方法 =====

    /**
     * 基于文件路径生成歌曲 ID
     */
    internal fun generateId(filePath: String): String = generateSongId(filePath)
}

/**
 * Long columns are narrowed to Int, an empty album becomes null, and removed is true only for 1L;
 * each call builds its own Json instance for tag decoding.
 */
fun Songs.toDomain(): Song {
    val json = Json { ignoreUnknownKeys = true }
    return Song(
        id = id,
        filePath = filePath,
        title = title,
        artist = artist,
        album = album.ifEmpty { null },
        durationMs = duration,
        bpm = bpm.toInt(),
        energyLevel = energyLevel.toInt(),
        beatClarity = beatClarity.toInt(),
        mood = mood.toInt(),
        customTags = parseTags(json, customTags),
        userVocalVolume = userVocalVolume.toInt(),
        userAccompanimentVolume = userAccompanimentVolume.toInt(),
        sampleRate = sampleRate.toInt(),
        bitDepth = bitDepth.toInt(),
        lastPlayed = lastPlayed,
        genre = genre,
        vocalGender = vocalGender.toInt(),
        musicalKey = musicalKey.toInt(),
        analysisStatus = analysisStatus.toInt(),
        removed = removed == 1L,
        mediaKind = mediaKind.toInt()
    )
}

/**
 * Copies fields one to one, since SongEntity already holds Ints; removed is not passed, so Song's
 * default value applies.
 */
fun SongEntity.toDomain(): Song {
    val json = Json { ignoreUnknownKeys = true }
    return Song(
        id = id,
        filePath = filePath,
        title = title,
        artist = artist,
        album = album.ifEmpty { null },
        durationMs = duration,
        bpm = bpm,
        energyLevel = energyLevel,
        beatClarity = beatClarity,
        mood = mood,
        customTags = parseTags(json, customTags),
        userVocalVolume = userVocalVolume,
        userAccompanimentVolume = userAccompanimentVolume,
        sampleRate = sampleRate,
        bitDepth = bitDepth,
        lastPlayed = lastPlayed,
        genre = genre,
        vocalGender = vocalGender,
        musicalKey = musicalKey,
        analysisStatus = analysisStatus,
        mediaKind = mediaKind
    )
}

fun Song.toEntity(): SongEntity {
    val json = Json { ignoreUnknownKeys = true }
    return SongEntity(
        id = id,
        filePath = filePath,
        title = title,
        artist = artist,
        album = album ?: "",
        duration = durationMs,
        bpm = bpm,
        energyLevel = energyLevel,
        beatClarity = beatClarity,
        mood = mood,
        customTags = json.encodeToString<List<String>>(customTags),
        userVocalVolume = userVocalVolume,
        userAccompanimentVolume = userAccompanimentVolume,
        sampleRate = sampleRate,
        bitDepth = bitDepth,
        lastPlayed = lastPlayed,
        genre = genre,
        vocalGender = vocalGender,
        musicalKey = musicalKey,
        analysisStatus = analysisStatus,
        mediaKind = mediaKind
    )
}

fun parseTags(json: Json, tagsJson: String): List<String> {
    return try {
        // Any SerializationException, such as from text that is not a JSON string array, yields an
        // empty list, so a corrupt tag column never fails a read.
        json.decodeFromString<List<String>>(tagsJson)
    } catch (e: SerializationException) {
        emptyList()
    }
}
