/*
 * Registers the medley audio pipeline in Koin as singletons: the beat matcher feeds the
 * crossfader, which feeds the mixer, while analyzers, scorers and the segmenter all feed one
 * orchestrator. Each `single` gives one shared instance per Koin container, built lazily on first
 * request, so the order of declarations here does not matter. Types that are resolved but not
 * declared here must come from another module loaded into the same container, or creating their
 * first dependent fails.
 */
package com.zenvibex.core.audio.di

import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.BeatMatcher
import com.zenvibex.core.audio.medley.CrossfaderEngine
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.MedleyMixer
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.medley.MedleyStereoPcmSource
import com.zenvibex.core.audio.medley.analysis.KeyDetector
import com.zenvibex.core.audio.medley.analysis.NarrativeOptimizer
import com.zenvibex.core.audio.medley.analysis.SpectralAnalyzer
import com.zenvibex.core.audio.medley.analysis.lyric.LyricAnalyzer
import com.zenvibex.core.audio.medley.analysis.lyric.SentimentAnalyzer
import com.zenvibex.core.audio.medley.analysis.lyric.TopicExtractor
import com.zenvibex.core.audio.medley.scoring.ConstraintEngine
import com.zenvibex.core.audio.medley.scoring.EnhancedTSPOptimizer
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.scoring.MedleyPcmProvider
import com.zenvibex.core.audio.medley.scoring.MultiFactorScorer
import com.zenvibex.core.audio.medley.scoring.UserPreferenceLearner
import com.zenvibex.core.audio.medley.segmenter.IntelligentSegmenter
import com.zenvibex.core.audio.medley.segmenter.LyricTimestampParser
import com.zenvibex.core.audio.medley.segmenter.SongStructureAnalyzer
import com.zenvibex.core.audio.player.PlayerWrapper
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.StructureCacheRepository
import org.koin.dsl.module

val medleyAudioKoinModule = module {
    // Each explicit type argument pins which definition is used; a bare `get()` takes its type
    // from the matching constructor parameter.
    single { BeatMatcher(get<BpmAnalyzer>()) }
    single { CrossfaderEngine(get<BeatMatcher>()) }
    single { MedleyMixer(get<CrossfaderEngine>()) }
    // The first two arguments are inferred from the exporter's constructor, so changing their
    // types there changes what Koin resolves here.
    single { MedleyExporter(get(), get(), get<MedleyStereoPcmSource>()) }
    single { MedleyIO() }
    single { KeyDetector() }
    single { SpectralAnalyzer() }
    single { NarrativeOptimizer() }
    single { SentimentAnalyzer() }
    single { TopicExtractor() }
    single { LyricAnalyzer(get(), get()) }
    single {
        // Six inferred arguments; the scorer then becomes the single instance shared by the TSP
        // optimizer and the orchestrator.
        MultiFactorScorer(get(), get(), get(), get(), get(), get())
    }
    single {
        EnhancedTSPOptimizer(get<MultiFactorScorer>(), get<NarrativeOptimizer>())
    }
    single { ConstraintEngine() }
    single { UserPreferenceLearner() }
    single { LyricTimestampParser() }
    single { SongStructureAnalyzer(get<StructureCacheRepository>()) }
    single { IntelligentSegmenter(get(), get(), get()) }
    single {
        // Most of these are the same instances injected elsewhere in this module, so any state
        // they hold is shared with those other users.
        MedleyOrchestrator(
            get<MultiFactorScorer>(),
            get<EnhancedTSPOptimizer>(),
            get<ConstraintEngine>(),
            get<UserPreferenceLearner>(),
            get<KeyDetector>(),
            get<SpectralAnalyzer>(),
            get<LyricAnalyzer>(),
            get<NarrativeOptimizer>(),
            get<BpmAnalyzer>(),
            get<EnergyAnalyzer>(),
            get<IntelligentSegmenter>(),
            get<LyricRepository>(),
            get<StructureCacheRepository>(),
            get<MedleyPcmProvider>(),
            get<CrossfaderEngine>(),
        )
    }
    // Shares the BeatMatcher singleton that also backs the CrossfaderEngine.
    single { MedleyPlayer(get(), get(), get<BeatMatcher>(), get<PlayerWrapper>()) }
}
