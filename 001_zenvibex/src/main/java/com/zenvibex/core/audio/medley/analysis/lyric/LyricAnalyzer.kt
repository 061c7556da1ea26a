package com.zenvibex.core.audio.medley.analysis.lyric

import kotlin.math.abs

/**
 * Lyric Analyzer — combines SentimentAnalyzer and TopicExtractor
 * to provide lyric analysis for song selection in medleys.
 */
class LyricAnalyzer(
    private val sentimentAnalyzer: SentimentAnalyzer,
    private val topicExtractor: TopicExtractor
) {

    /**
     * Analyze lyrics — a single song's lyrics lines.
     * Blank lines are skipped for sentiment and topic analysis.
     */
    fun analyze(lyrics: List<String>, language: String = "zh"): LyricAnalysisResult {
        val nonEmptyLines = lyrics.filter { it.isNotBlank() }
        val lineCount = nonEmptyLines.size
        // Counting the raw lines gives the same total, since blank lines add nothing.
        val wordCount = countWords(lyrics)

        val sentiment = sentimentAnalyzer.analyze(nonEmptyLines, language)
        val topics = topicExtractor.extract(nonEmptyLines)
        val overallMood = mapOverallMood(sentiment.score)

        return LyricAnalysisResult(
            sentiment = sentiment,
            topics = topics,
            overallMood = overallMood,
            language = language,
            lineCount = lineCount,
            wordCount = wordCount
        )
    }

    /**
     * Analyze multiple songs' lyrics.
     */
    fun analyzeBatch(songsLyrics: List<List<String>>): List<LyricAnalysisResult> {
        // Uses the default language "zh" for every song.
        return songsLyrics.map { lyrics -> analyze(lyrics) }
    }

    /**
     * Calculate coherence between two songs' lyrics.
     *
     * Formula:
     *  - emotional coherence = 1.0 - |score1 - score2|, clamped to [0, 1]
     *  - topic coherence = shared keywords / larger keyword set
     *  - coherence = 0.6 * emotional + 0.4 * topic
     */
    fun calculateCoherence(
        lyricsA: List<String>,
        lyricsB: List<String>
    ): Double {
        // Both sides are analysed with the default language "zh".
        val resultA = analyze(lyricsA)
        val resultB = analyze(lyricsB)
        return calculateCoherenceFromResults(resultA, resultB)
    }

    /**
     * Calculate coherence from pre-computed analysis results.
     */
    fun calculateCoherenceFromResults(
        resultA: LyricAnalysisResult,
        resultB: LyricAnalysisResult
    ): Double {
        // Emotional distance: |score1 - score2|
        val emotionalDistance = abs(resultA.sentiment.score - resultB.sentiment.score)

        // Emotional coherence = 1 - distance (higher = more similar emotions)
        val emotionalCoherence = (1.0 - emotionalDistance).coerceIn(0.0, 1.0)

        // Topic coherence: fraction of common keywords
        val keywordsA = resultA.topics.keywords.map { it.word }.toSet()
        val keywordsB = resultB.topics.keywords.map { it.word }.toSet()
        val commonKeywords = keywordsA.intersect(keywordsB).size
        // Dividing by the larger set means 2 shared words out of sets of 4 and 8 gives 0.25.
        val maxKeywords = maxOf(keywordsA.size, keywordsB.size)
        // If neither song has keywords, topic coherence is 0, so the combined score is at most
        // 0.6.
        val topicCoherence = if (maxKeywords > 0) {
            commonKeywords.toDouble() / maxKeywords
        } else {
            0.0
        }

        // Weighted combination: emotional coherence weighs more (0.6) than topic (0.4)
        return 0.6 * emotionalCoherence + 0.4 * topicCoherence
    }

    /**
     * Extract sentiment scores for a list of songs.
     */
    fun extractEmotionScores(songsLyrics: List<List<String>>): List<Double> {
        return songsLyrics.map { lyrics ->
            val result = analyze(lyrics)
            result.sentiment.score
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /** Map a sentiment score to an overall mood label */
    private fun mapOverallMood(score: Double): String = when {
        // Boundaries: 0.1 is "positive", -0.1 is "negative", -0.5 is "sad".
        score >= 0.5 -> "happy"
        score >= 0.1 -> "positive"
        score > -0.1 -> "neutral"
        score > -0.5 -> "negative"
        else -> "sad"
    }

    /** Count total words across all lyric lines; each CJK character counts as a word */
    private fun countWords(lyrics: List<String>): Int {
        var count = 0
        for (line in lyrics) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // Splitting a trimmed, non-blank line on \s+ never yields an empty token, so every
            // token adds at least 1.
            val tokens = WHITESPACE_REGEX.split(trimmed)
            for (token in tokens) {
                val cjkChars = token.count { it in CJK_RANGE }
                // An all-CJK token counts one word per character; a mixed token counts 1 plus its
                // CJK characters, so "我爱you" gives 3.
                if (cjkChars == token.length) {
                    count += cjkChars
                } else if (cjkChars > 0) {
                    count += 1 + cjkChars
                } else {
                    count += 1
                }
            }
        }
        return count
    }

    private companion object {
        /**
         * Only this basic ideograph block counts as CJK; kana, Hangul and other characters are
         * counted as ordinary words.
         */
        private val CJK_RANGE = '\u4e00'..'\u9fff'
        private val WHITESPACE_REGEX = "\\s+".toRegex()
    }
}
