/*
 * Declares suspending operations that load a song's lyrics by id and file path, read and store
 * cached results, and call generateAiLyric.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.model.LyricResult

interface LyricRepository {
    suspend fun loadLyric(songId: String, filePath: String, skipLocalFiles: Boolean = false): Result<LyricResult>
    suspend fun getCached(songId: String): LyricResult?
    suspend fun cacheLyric(songId: String, lyric: LyricResult)
    suspend fun generateAiLyric(songId: String): Result<LyricResult>
}
