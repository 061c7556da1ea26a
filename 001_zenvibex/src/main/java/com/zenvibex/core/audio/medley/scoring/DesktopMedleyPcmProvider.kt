/*
 * Implements MedleyPcmProvider by delegating each load to PcmLoader.loadPcmDownsampled.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.segmenter.PcmLoader

class DesktopMedleyPcmProvider(
    private val pcmLoader: PcmLoader
) : MedleyPcmProvider {

    /**
     * Both arguments pass through unchanged, and a null result is returned as is.
     */
    override suspend fun loadPcm(filePath: String, sampleRate: Int): FloatArray? {
        return pcmLoader.loadPcmDownsampled(filePath, sampleRate)
    }
}
