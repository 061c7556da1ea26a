package com.zenvibex.core.audio.medley

/**
 * Retrieves stereo (or mono) PCM for a time range of a source audio file.
 *
 * The implementation is expected to extract the specified time range, decode
 * it to a FloatArray of normalized [-1.0, 1.0] samples, and return the result.
 * May cache results internally.
 *
 * @param filePath Absolute path to the source audio file on local storage.
 * @param startMs  Start of the time range in milliseconds (inclusive).
 * @param endMs    End of the time range in milliseconds (exclusive).
 * @return         FloatArray of normalized samples in the range [-1.0, 1.0],
 *                 or null if the decode operation fails entirely.
 */
interface MedleyStereoPcmSource {
    /**
     * Null means the whole decode failed. Because endMs is exclusive, back-to-back ranges such as
     * 0–5000 and 5000–10000 share no sample.
     */
    suspend fun decodeRange(filePath: String, startMs: Long, endMs: Long): FloatArray?
}
