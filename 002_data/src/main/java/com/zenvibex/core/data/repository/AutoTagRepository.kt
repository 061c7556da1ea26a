/*
 * Declares suspending calls that replace, read or delete a song's automatic tags by song id or
 * file path, plus a flow of every song's tags.
 */
package com.zenvibex.core.data.repository

import kotlinx.coroutines.flow.Flow

interface AutoTagRepository {
    suspend fun replaceAutoTags(songId: String, tags: List<String>)
    suspend fun replaceAutoTagsForPath(filePath: String, tags: List<String>)
    suspend fun getAutoTags(songId: String): List<String>
    suspend fun deleteAutoTags(songId: String)
    fun observeAllAutoTags(): Flow<Map<String, List<String>>>
    fun songIdForPath(filePath: String): String
}
