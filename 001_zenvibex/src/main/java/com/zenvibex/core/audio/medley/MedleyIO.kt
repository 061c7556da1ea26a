/*
 * Reads and writes medley sequences as JSON text files with the .medley extension, using one Json
 * configuration shared by every method so they all encode and decode the same way. The suspend
 * methods run their file work on the IO dispatcher. Failures come back as Result values, empty
 * lists or false rather than as thrown serialization or IO errors. export and import handle single
 * files, loadAllSequences scans a directory, deleteSequence removes the file named after a
 * sequence id, and the string methods convert without touching disk.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * 串烧序列 .medley 文件导入导出
 *
 * 文件格式：.medley（JSON）
 */
class MedleyIO {

    companion object {
        const val FILE_EXTENSION = "medley"
        private const val FORMAT_VERSION = 1
        /**
         * ignoreUnknownKeys lets files that carry extra fields still decode, and encodeDefaults
         * writes fields even when they hold their default values.
         */
        private val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    /**
     * 将串烧序列保存到文件
     *
     * @param sequence 要保存的序列
     * @param file 保存目标文件
     * @return Result
     */
    suspend fun export(sequence: MedleySequence, file: File): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Creates missing parent directories before writing; the mkdirs result is ignored,
                // so a directory that cannot be created shows up as an IOException from writeText.
                file.parentFile?.mkdirs()
                val jsonString = json.encodeToString(MedleySequence.serializer(), sequence)
                file.writeText(jsonString, Charsets.UTF_8)
                Result.success(Unit)
            } catch (e: SerializationException) {
                Result.failure(e)
            } catch (e: IOException) {
                Result.failure(e)
            }
        }

    /**
     * 从文件加载串烧序列
     *
     * @param file .medley 文件
     * @return Result<MedleySequence>
     */
    suspend fun import(file: File): Result<MedleySequence> =
        withContext(Dispatchers.IO) {
            try {
                if (!file.exists()) {
                    // A missing file becomes an IllegalArgumentException failure instead of a read
                    // error.
                    return@withContext Result.failure(IllegalArgumentException("文件不存在：${file.absolutePath}"))
                }
                val jsonString = file.readText(Charsets.UTF_8)
                val sequence = json.decodeFromString(MedleySequence.serializer(), jsonString)
                Result.success(sequence)
            } catch (e: SerializationException) {
                Result.failure(e)
            } catch (e: IOException) {
                Result.failure(e)
            }
        }

    /**
     * 检查文件是否为合法的 .medley 文件
     */
    fun isValidMedleyFile(file: File): Boolean {
        // The extension check ignores case, so "set.MEDLEY" passes. The file counts as valid only
        // if its whole content decodes, and the decoded sequence is thrown away.
        if (!file.exists() || !file.extension.equals(FILE_EXTENSION, ignoreCase = true)) return false
        return try {
            val jsonString = file.readText(Charsets.UTF_8)
            json.decodeFromString(MedleySequence.serializer(), jsonString)
            true
        } catch (_: SerializationException) {
            false
        } catch (_: IOException) {
            false
        }
    }

    /**
     * 将内存中的序列转为 JSON 字符串
     */
    fun toJsonString(sequence: MedleySequence): String =
        json.encodeToString(MedleySequence.serializer(), sequence)

    /**
     * 从 JSON 字符串解析
     */
    fun fromJsonString(jsonString: String): Result<MedleySequence> =
        try {
            val sequence = json.decodeFromString(MedleySequence.serializer(), jsonString)
            Result.success(sequence)
        } catch (e: SerializationException) {
            Result.failure(e)
        }

    /**
     * 扫描目录下所有 .medley 文件并解析
     *
     * @param directory 扫描目录
     * @return 按修改时间倒排的序列列表
     */
    suspend fun loadAllSequences(directory: File): List<MedleySequence> =
        withContext(Dispatchers.IO) {
            if (!directory.exists() || !directory.isDirectory) return@withContext emptyList()

            val files = directory.listFiles { file ->
                file.extension.equals(FILE_EXTENSION, ignoreCase = true)
            } ?: return@withContext emptyList()

            // Sorts newest first by lastModified. Any file that fails to read or decode is
            // dropped, so the list can be shorter than the number of matching files.
            files.sortedByDescending { it.lastModified() }
                .mapNotNull { file ->
                    try {
                        val jsonString = file.readText(Charsets.UTF_8)
                        json.decodeFromString(MedleySequence.serializer(), jsonString)
                    } catch (_: Exception) {
                        null
                    }
                }
        }

    /**
     * 删除指定序列文件
     *
     * @param sequenceId 序列ID
     * @param directory 目录
     * @return 是否删除成功
     */
    suspend fun deleteSequence(sequenceId: String, directory: File): Boolean =
        withContext(Dispatchers.IO) {
            val file = File(directory, "$sequenceId.$FILE_EXTENSION")
            // A file that does not exist counts as deleted, so calling this twice returns true
            // both times.
            if (!file.exists()) return@withContext true
            file.delete()
        }
}
