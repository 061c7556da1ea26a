/*
 * Declares the song library contract. getAllSongs, searchSongs and getAllSongsIncludingRemoved
 * return Flows of song lists. The suspend functions look songs up by id or path, update per-song
 * fields such as last played time, volumes, analysis values, custom tags and the removed flag, and
 * import a song or scan for music.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.model.ScanResult
import com.zenvibex.core.model.Song
import kotlinx.coroutines.flow.Flow

interface MusicRepository {
    fun getAllSongs(): Flow<List<Song>>
    suspend fun getSongById(id: String): Song?
    fun searchSongs(query: String): Flow<List<Song>>
    suspend fun updateLastPlayed(id: String, timestamp: Long)
    suspend fun saveVolumeSettings(id: String, vocalVolume: Int, accompanimentVolume: Int)
    suspend fun updateSongAnalysis(id: String, bpm: Int, energy: Int, clarity: Int, mood: Int)
    suspend fun addCustomTag(id: String, tag: String)
    suspend fun removeCustomTag(id: String, tag: String)
    suspend fun getSongByPath(filePath: String): Song?
    suspend fun importSong(filePath: String): Song?
    suspend fun scanMusic(): ScanResult
    fun getAllSongsIncludingRemoved(): Flow<List<Song>>
    suspend fun setSongRemoved(id: String, removed: Boolean)
}
