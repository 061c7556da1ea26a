/*
 * Registers the desktop audio services with Koin as singletons, binding the player, medley PCM
 * provider and stereo PCM source interfaces to desktop implementations. The player and PCM
 * provider get their dependencies from the container when they are built.
 */
package com.zenvibex.core.audio.di

import com.zenvibex.core.audio.DefaultDispatcherProvider
import com.zenvibex.core.audio.DispatcherProvider
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.audio.VolumeController
import com.zenvibex.core.audio.WaveformCache
import com.zenvibex.core.audio.WaveformProcessor
import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.CrossfaderEngine
import com.zenvibex.core.audio.medley.FfmpegStereoPcmSource
import com.zenvibex.core.audio.medley.MedleyStereoPcmSource
import com.zenvibex.core.audio.medley.scoring.DesktopMedleyPcmProvider
import com.zenvibex.core.audio.medley.scoring.MedleyPcmProvider
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.core.audio.player.DesktopPlayerWrapper
import com.zenvibex.core.audio.player.PlayerWrapper
import com.zenvibex.core.audio.visualizer.FftAnalyzer
import org.koin.dsl.module

/**
 * With createdAtStart false, no instance is built when the module loads; each is built on its
 * first request.
 */
val desktopAudioKoinModule = module(createdAtStart = false) {
    single<DispatcherProvider> { DefaultDispatcherProvider() }
    single { WaveformProcessor() }
    single { WaveformCache() }
    single { SilenceDetector() }
    single { VolumeController() }
    single { FftAnalyzer() }
    single { BpmAnalyzer() }
    single { EnergyAnalyzer() }
    // CrossfaderEngine is resolved from the container when the player is first requested; if no
    // loaded module defines it, that request throws.
    single<PlayerWrapper> { DesktopPlayerWrapper(get<CrossfaderEngine>()) }
    single { PcmLoader() }
    single<MedleyPcmProvider> {
        // Reuses the single PcmLoader registered above.
        DesktopMedleyPcmProvider(get<PcmLoader>())
    }
    single<MedleyStereoPcmSource> { FfmpegStereoPcmSource() }
}
