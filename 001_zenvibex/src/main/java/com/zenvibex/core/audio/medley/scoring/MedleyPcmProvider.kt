/*
 * Suspending interface that loads a file's float samples at a given rate, possibly returning null.
 */
package com.zenvibex.core.audio.medley.scoring

interface MedleyPcmProvider {
    suspend fun loadPcm(filePath: String, sampleRate: Int): FloatArray?
}
