package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.MusicKey
import com.zenvibex.core.audio.medley.analysis.SpectrumFeature
import com.zenvibex.core.audio.medley.analysis.lyric.LyricAnalysisResult

/**
 * 单首歌曲的完整分析结果
 */
data class SongAnalysisResult(
    val songId: String,
    val title: String,
    val artist: String,
    // 基础维度
    val bpm: Int,
    val key: MusicKey?,
    val energyLevel: Int,
    val spectralFeature: SpectrumFeature?,
    // 歌词维度
    val lyricResult: LyricAnalysisResult?,
    // 情感维度
    val emotionScore: Double?,
    val narrativePosition: Float,
)
