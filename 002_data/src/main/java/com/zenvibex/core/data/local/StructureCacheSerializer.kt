package com.zenvibex.core.data.local

import com.zenvibex.core.model.medley.segmenter.EnergyCurve
import com.zenvibex.core.model.medley.segmenter.SectionType
import com.zenvibex.core.model.medley.segmenter.SongSection
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * 二进制 BLOB 序列化器 — 将 [SongStructureCache] 紧凑编码为 byte array
 * 供 SQLite BLOB 存储。
 *
 * ## 二进制布局
 *
 * ```
 * 偏移  字节  字段
 * ------+-----+-----------------------------------------------------
 * 0      4    Magic (0x4B535343, little-endian int)
 * 4      2    CacheVersion (UShort, little-endian)
 * 6      2    Padding (0x0000)
 * 8      4    SongDurationMs (UInt, 32-bit, little-endian)
 * 12     4    SectionCount (UInt)
 * 16     N*15 Section data (N = SectionCount):
 *             每段: Type (1 byte ordinal) +
 *                   StartMs (UInt, 4 byte) +
 *                   EndMs (UInt, 4 byte) +
 *                   Confidence (Float, 4 byte) +
 *                   RepetitionIndex (UShort, 2 byte)
 * X      4    EnergyCurve.sampleIntervalMs (UInt)
 * X+4    4    peakCount (UInt)
 * X+8    M*6  peaks (每点: UShort 65535 量化 + UInt timestamp)
 * Y      4    centroidCount (UInt)
 * Y+4    K*4  centroidTimesMs (每点 UInt)
 * Z      4    CRC32 校验和 (覆盖全部前序字段)
 * ```
 *
 * ## 设计决策
 *
 * - **峰值量化**: Float 峰值 0.0–1.0 → UShort 0–65535，节省 2 字节/点。
 * - **时间戳打包**: peak timestamp 使用 UInt 而非量化。
 * - **优雅降级**: CRC 校验失败 / magic 不匹配 → 返回 null。
 */
class StructureCacheSerializer {

    companion object {
        /** Magic number */
        const val MAGIC = 0x4B535343

        /** 序列化格式版本号 */
        const val CACHE_VERSION = 1

        // ---- Byte layout constants ----
        private const val HEADER_BYTES = 16
        /**
         * These sizes must match the bytes written below. totalSize is built from them, so an
         * extra put would overflow the buffer.
         */
        private const val SECTION_BYTES = 15           // 1 type + 4 startMs + 4 endMs + 4 confidence + 2 repIndex
        private const val ENERGY_POINT_BYTES = 6       // 2 peak + 4 timestampMs
        private const val CENTROID_BYTES = 4           // 4 centroidTimeMs
        private const val CRC_BYTES = 4

        private const val PEAK_QUANTIZATION_MAX = 65535
    }

    /**
     * 将 [SongStructureCache] 序列化为 byte array。
     *
     * @param cache 待序列化的结构缓存
     * @return 二进制 BLOB
     */
    fun serialize(cache: SongStructureCache): ByteArray {
        val totalSize = HEADER_BYTES +
            cache.sections.size * SECTION_BYTES +
            4 + 4 +                              // sampleIntervalMs + peakCount
            cache.energyCurve.peaks.size * ENERGY_POINT_BYTES +
            4 +                                   // centroidCount
            cache.energyCurve.centroidTimesMs.size * CENTROID_BYTES +
            CRC_BYTES

        val buf = ByteBuffer.allocate(totalSize)
            .order(ByteOrder.LITTLE_ENDIAN)

        // Header
        buf.putInt(MAGIC)
        buf.putShort(CACHE_VERSION.toShort())
        buf.putShort(0) // padding
        // The duration is the last section's endMs, not a field of its own. With no sections, 0 is
        // written.
        buf.putInt(cache.sections.lastOrNull()?.endMs?.toInt() ?: 0)
        buf.putInt(cache.sections.size)

        // Sections
        for (section in cache.sections) {
            // Only the ordinal is stored, so reordering or inserting SectionType entries changes
            // what existing blobs decode to.
            buf.put(section.type.ordinal.toByte())
            // toInt keeps the low 32 bits and deserialize masks them back as unsigned, so times
            // from 0 to 4294967295 ms round-trip.
            buf.putInt(section.startMs.toInt())
            buf.putInt(section.endMs.toInt())
            buf.putFloat(section.confidence)
            // Read back as a signed short, so only values from -32768 to 32767 round-trip.
            buf.putShort(section.repetitionIndex.toShort())
        }

        // EnergyCurve
        buf.putInt(cache.energyCurve.sampleIntervalMs)
        buf.putInt(cache.energyCurve.peaks.size)
        for (i in cache.energyCurve.peaks.indices) {
            val peak = cache.energyCurve.peaks[i]
            // The timestamp is index times interval, so index 3 at a 20 ms interval gives 60.
            // deserialize skips it.
            val timestampMs = i * cache.energyCurve.sampleIntervalMs
            // 量化峰值
            val quantized = (peak.coerceIn(0f, 1f) * PEAK_QUANTIZATION_MAX)
                .toInt()
                .coerceIn(0, PEAK_QUANTIZATION_MAX)
            // The quantized value is in 0–65535 and toShort keeps its low 16 bits, so 65535 is
            // stored as -1 and read back with & 0xFFFF. For example, 0.5 becomes 32767 and decodes
            // to about 0.49999.
            buf.putShort(quantized.toShort())
            buf.putInt(timestampMs)
        }

        // Centroid times
        buf.putInt(cache.energyCurve.centroidTimesMs.size)
        for (t in cache.energyCurve.centroidTimesMs) {
            buf.putInt(t.toInt())
        }

        // CRC (覆盖 Header + Sections + EnergyCurve + CentroidData)
        val dataArr = buf.array()
        // The CRC covers every byte before the last four. putInt then writes the checksum into
        // those last four bytes of the same array, so the returned dataArr already holds it.
        val crc = CRC32().apply { update(dataArr, 0, totalSize - CRC_BYTES) }.value
        buf.putInt(crc.toInt())

        return dataArr
    }

    /**
     * 从 byte array 反序列化 [SongStructureCache]。
     *
     * @param songId 关联的歌曲 ID
     * @param blob 数据库中存储的二进制 BLOB
     * @return 反序列化后的 Cache，或 null（magic/version/CRC 不匹配时）
     */
    fun deserialize(songId: String, blob: ByteArray): SongStructureCache? {
        // isValid rejects short blobs, a wrong magic or version, and a CRC mismatch before any
        // field is parsed.
        if (!isValid(blob)) return null

        val buf = ByteBuffer.wrap(blob)
            .order(ByteOrder.LITTLE_ENDIAN)

        // Header (skip magic/version/padding)
        buf.position(8)
        val songDurationMs = buf.int.toLong().and(0xFFFFFFFFL)
        val sectionCount = buf.int.toLong().and(0xFFFFFFFFL)

        // Sections
        val sections = mutableListOf<SongSection>()
        val sectionTypes = SectionType.entries
        for (i in 0 until sectionCount.toInt()) {
            val typeOrdinal = buf.get().toInt()
            val startMs = buf.int.toLong().and(0xFFFFFFFFL)
            val endMs = buf.int.toLong().and(0xFFFFFFFFL)
            val confidence = buf.float
            val repetitionIndex = buf.short.toInt()
            val type = if (typeOrdinal in sectionTypes.indices) {
                sectionTypes[typeOrdinal]
            } else {
                // Ordinals outside SectionType entries become INSTRUMENTAL instead of failing.
                SectionType.INSTRUMENTAL // fallback
            }
            sections.add(
                SongSection(
                    type = type,
                    startMs = startMs,
                    endMs = endMs,
                    confidence = confidence,
                    repetitionIndex = repetitionIndex,
                ),
            )
        }

        // EnergyCurve
        val sampleIntervalMs = buf.int
        val peakCount = buf.int
        val peaks = FloatArray(peakCount)
        for (i in 0 until peakCount) {
            val quantized = buf.short.toInt() and 0xFFFF
            buf.int // skip timestampMs (derived from index * interval)
            peaks[i] = quantized.toFloat() / PEAK_QUANTIZATION_MAX
        }

        // Centroid times
        val centroidCount = buf.int
        val centroidTimesMs = mutableListOf<Long>()
        for (i in 0 until centroidCount) {
            centroidTimesMs.add(buf.int.toLong().and(0xFFFFFFFFL))
        }

        val energyCurve = EnergyCurve(
            sampleIntervalMs = sampleIntervalMs,
            peaks = peaks,
            centroidTimesMs = centroidTimesMs,
        )

        return SongStructureCache(
            songId = songId,
            cacheVersion = CACHE_VERSION,
            sections = sections,
            energyCurve = energyCurve,
        )
    }

    /**
     * 校验 BLOB 完整性 — magic number + version + CRC32。
     *
     * @return true 如果 byte array 格式有效且 CRC 匹配。
     */
    fun isValid(blob: ByteArray): Boolean {
        // 32 is the size of a blob with zero sections, zero peaks and zero centroids.
        if (blob.size < 32) return false // 最小有效 BLOB: header(16) + sampleInterval(4) + peakCount(4) + centroidCount(4) + CRC(4) = 32

        val buf = ByteBuffer.wrap(blob)
            .order(ByteOrder.LITTLE_ENDIAN)

        // Magic
        if (buf.int != MAGIC) return false

        // Version
        if (buf.short != CACHE_VERSION.toShort()) return false

        // CRC: 对除最后 4 字节外整个 BLOB 做 CRC32
        val dataLen = blob.size - CRC_BYTES
        val expectedCrc = CRC32().apply { update(blob, 0, dataLen) }.value

        // Skip to CRC position
        buf.position(dataLen)
        // CRC32.value is an unsigned 32-bit number held in a Long, so the stored int is masked
        // before the comparison.
        val storedCrc = buf.int.toLong().and(0xFFFFFFFFL)

        return expectedCrc == storedCrc
    }
}
