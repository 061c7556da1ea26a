package com.zenvibex.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Songs are keyed by id, which song_structure_cache.songId references, so deleting a song here
 * also deletes its cached structure row.
 */
@Entity(tableName = "songs")
data class SongEntity(
    @PrimaryKey val id: String,
    
    // Nguồn gốc vật lý
    val filePath: String,
    
    // Metadata gốc
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    
    // Biến số Âm nhạc (-1 = chưa có giá trị)
    val bpm: Int = -1,
    val energyLevel: Int = -1,
    val beatClarity: Int = -1,
    val mood: Int = -1,
    
    // Cấu hình cá nhân hoá
    val userVocalVolume: Int = 100,
    val userAccompanimentVolume: Int = 100,
    val customTags: String = "[]",   // Lưu JSON Array
    
    // Cấu trúc tĩnh (Sample Rate/Bit Depth)
    val sampleRate: Int = 0,
    val bitDepth: Int = 0,
    
    val lastPlayed: Long = 0L,
    val genre: String = "unknown",
    val vocalGender: Int = -1,
    val musicalKey: Int = -1,
    val analysisStatus: Int = 0,
    val mediaKind: Int = 0
)
