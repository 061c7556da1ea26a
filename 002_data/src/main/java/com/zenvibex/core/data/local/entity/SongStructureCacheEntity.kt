/*
 * Keeps one Room row per song holding a versioned binary structure blob, tied to the songs table
 * by a foreign key.
 */
package com.zenvibex.core.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * CASCADE means a row must reference an existing song id, and deleting that song deletes this row
 * too.
 */
@Entity(
    tableName = "song_structure_cache",
    foreignKeys = [ForeignKey(
        entity = SongEntity::class, parentColumns = ["id"], childColumns = ["songId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class SongStructureCacheEntity(
    @PrimaryKey val songId: String,
    val cacheVersion: Int,
    val structureBlob: ByteArray,
    val createdAt: Long = System.currentTimeMillis()
) {
    // So sánh nội dung mảng byte thay vì tham chiếu
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SongStructureCacheEntity) return false
        // Compares the blob by content, so copies with equal bytes in different arrays count as
        // equal.
        return songId == other.songId &&
            cacheVersion == other.cacheVersion &&
            structureBlob.contentEquals(other.structureBlob) &&
            createdAt == other.createdAt
    }

    /**
     * Uses the same four fields as equals, with contentHashCode for the blob, so equal rows hash
     * alike in sets and maps.
     */
    override fun hashCode(): Int {
        var result = songId.hashCode()
        result = 31 * result + cacheVersion
        result = 31 * result + structureBlob.contentHashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
