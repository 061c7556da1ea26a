/*
 * Row holding a song's structure as raw bytes, with a cache version and creation time.
 */
package com.zenvibex.core.data.local

data class SongStructureCache(
    val songId: String,
    val cacheVersion: Long,
    val structureBlob: ByteArray,
    val createdAt: Long,
)
