/*
 * Reads the lyrics text of the first USLT frame from an ID3v2.3-or-later tag at the start of a
 * file, and returns null when any step finds data missing or malformed. readFirstLyrics runs three
 * stages in order. parseTag loads the whole tag into memory, findUsltBody walks the frame headers
 * in that buffer, and decodeUsltContent skips the encoding, language and descriptor before
 * decoding the text. The major version stays with the bytes because it decides how frame sizes are
 * read.
 */
package com.zenvibex.core.data.repository

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.text.Charsets

object Id3UsltReader {

    fun readFirstLyrics(file: File): String? {
        // Files too short to hold a header are rejected before they are opened. The null returns
        // inside use still close the stream because use is inline.
        if (!file.exists() || file.length() < HEADER_SIZE) return null
        return FileInputStream(file).use { stream ->
            val tag = parseTag(stream) ?: return null
            val (offset, size) = findUsltBody(tag.bytes, tag.version) ?: return null
            decodeUsltContent(tag.bytes, offset, size)
        }
    }

    private data class Id3Tag(val version: Int, val bytes: ByteArray)

    private fun parseTag(stream: InputStream): Id3Tag? {
        val header = stream.readBytes(HEADER_SIZE) ?: return null
        val version = header.parseVersion() ?: return null
        /**
         * Example: size bytes 00 00 02 01 decode as (2 shl 7) or 1, which is 257 bytes after the
         * header.
         */
        val tagSize = header.decodeSynchsafe(TAG_SIZE_OFFSET)
        /**
         * Rejects an empty tag and caps the buffer allocated next at 10 MiB.
         */
        if (tagSize !in 1..MAX_TAG_BYTES) return null
        val bytes = stream.readBytes(tagSize) ?: return null
        return Id3Tag(version, bytes)
    }

    private fun ByteArray.parseVersion(): Int? {
        val isId3 = this[0] == 'I'.code.toByte() &&
                this[1] == 'D'.code.toByte() && this[2] == '3'.code.toByte()
        val version = this[VERSION_OFFSET].toInt() and BYTE_MASK
        // Only major version 3 or above is accepted, so ID3v2.2 tags yield null.
        return version.takeIf { isId3 && version >= MIN_VERSION }
    }

    private fun findUsltBody(bytes: ByteArray, version: Int): Pair<Int, Int>? {
        var pos = 0
        var result: Pair<Int, Int>? = null
        while (result == null && pos + FRAME_HEADER_SIZE <= bytes.size) {
            val frameId = String(bytes, pos, FRAME_ID_SIZE, Charsets.ISO_8859_1)
            val frameSize = readFrameSize(bytes, pos, version)
            val bodyOffset = pos + FRAME_HEADER_SIZE
            // The walk ends when a frame ID starts with a zero byte, when the size is zero, or
            // when the body would run past the buffer, by moving pos to the end.
            val hasBody = frameId[0] != '\u0000' && frameSize > 0 && bodyOffset + frameSize <= bytes.size
            result = if (hasBody && frameId == USLT_FRAME_ID) bodyOffset to frameSize else null
            if (hasBody) pos += FRAME_HEADER_SIZE + frameSize else pos = bytes.size
        }
        return result
    }

    // ID3v2.4 stores frame sizes as synchsafe integers, earlier versions as plain big-endian.
    private fun readFrameSize(bytes: ByteArray, pos: Int, version: Int): Int =
        if (version >= VERSION_2_4) bytes.decodeSynchsafe(pos + FRAME_ID_SIZE)
        else bytes.decodeUInt32BE(pos + FRAME_ID_SIZE)

    private fun decodeUsltContent(data: ByteArray, offset: Int, size: Int): String? {
        val textEnd = offset + size
        val encoding = data[offset].toInt() and BYTE_MASK
        val isUtf16 = encoding == ENCODING_UTF16 || encoding == ENCODING_UTF16BE
        // One encoding byte and three language bytes come first, so the descriptor begins four
        // bytes into the body.
        val descStart = offset + 1 + LANGUAGE_BYTES
        // Five bytes cover the encoding, the language and one terminator byte. Shorter bodies get
        // no descEnd and so return null.
        val descEnd = if (size >= MIN_BODY_SIZE)
            findNullTerminator(data, descStart, textEnd, isUtf16) else null
        val textStart = descEnd?.let { if (isUtf16) it + UTF16_NULL_SIZE else it + 1 }
        val charset = when (encoding) {
            ENCODING_UTF16 -> Charsets.UTF_16
            ENCODING_UTF16BE -> Charsets.UTF_16BE
            ENCODING_UTF8 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        // Example: a 5-byte Latin-1 body whose last byte is zero puts textStart at textEnd, so
        // takeIf yields null. Text that trims to nothing also yields null.
        return textStart
            ?.takeIf { it < textEnd }
            ?.let { String(data, it, textEnd - it, charset).trim { ch -> ch == '\u0000' || ch.isWhitespace() } }
            ?.takeIf { it.isNotEmpty() }
    }

    private fun findNullTerminator(
        data: ByteArray, from: Int, until: Int, isUtf16: Boolean,
    ): Int? {
        var i = from
        var hit: Int? = null
        while (hit == null && i < until) {
            // In UTF-16 the zero pair must start an even distance from the descriptor start, so
            // zero bytes that straddle two characters are not taken as the terminator.
            val aligned = (i - from) % 2 == 0
            val nullPair = i + 1 < until && data[i] == 0.toByte() && data[i + 1] == 0.toByte()
            hit = when {
                isUtf16 && aligned && nullPair -> i
                !isUtf16 && data[i] == 0.toByte() -> i
                else -> null
            }
            i++
        }
        return hit
    }

    private fun InputStream.readBytes(length: Int): ByteArray? {
        val buf = ByteArray(length)
        var offset = 0
        while (offset < length) {
            // read may return fewer bytes than asked, so the loop keeps filling the buffer. End of
            // stream before length bytes gives null.
            val read = read(buf, offset, length - offset)
            if (read < 0) return null
            offset += read
        }
        return buf
    }

    // Synchsafe integers use only the low 7 bits of each byte.
    private fun ByteArray.decodeSynchsafe(offset: Int): Int =
        (0 until FRAME_SIZE_BYTES).fold(0) { acc, i ->
            (acc shl SYNCHSAFE_SHIFT) or (this[offset + i].toInt() and SYNCHSAFE_MASK)
        }

    private fun ByteArray.decodeUInt32BE(offset: Int): Int {
        val value = (0 until FRAME_SIZE_BYTES).fold(0) { acc, i ->
            (acc shl BIG_ENDIAN_SHIFT) or (this[offset + i].toInt() and BYTE_MASK)
        }
        // A size with the top bit set becomes negative as an Int and is mapped to 0, which
        // findUsltBody treats as the end of the frames.
        return value.takeIf { it >= 0 } ?: 0
    }

    private const val HEADER_SIZE = 10
    private const val TAG_SIZE_OFFSET = 6
    private const val VERSION_OFFSET = 3
    private const val FRAME_HEADER_SIZE = 10
    private const val FRAME_ID_SIZE = 4
    private const val FRAME_SIZE_BYTES = 4
    private const val LANGUAGE_BYTES = 3
    private const val MIN_BODY_SIZE = 5
    private const val UTF16_NULL_SIZE = 2
    private const val MAX_TAG_BYTES = 10 * 1024 * 1024
    private const val USLT_FRAME_ID = "USLT"
    private const val ENCODING_UTF16 = 1
    private const val ENCODING_UTF16BE = 2
    private const val ENCODING_UTF8 = 3
    private const val VERSION_2_4 = 4
    private const val MIN_VERSION = 3
    private const val BYTE_MASK = 0xFF
    private const val SYNCHSAFE_MASK = 0x7F
    private const val SYNCHSAFE_SHIFT = 7
    private const val BIG_ENDIAN_SHIFT = 8
}
