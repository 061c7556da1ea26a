/*
 * Scores the sentiment of lyric lines using a fixed table of Chinese words weighted from -0.85 to
 * 0.9, plus a second table that gives the same words one of five emotion labels (happiness,
 * sadness, anger, fear, disgust). analyze passes each non-blank line to analyzeLine, which scans
 * the line left to right and averages the weights of the words it finds, then combines the line
 * scores into a SentimentResult. For each line that scored, findCategoriesInLine runs a second
 * scan whose category hits are tallied to choose a dominant emotion. Both scans use greedy
 * longest-word-first matching at each position. No state is kept between calls, and the tables are
 * only read.
 */
package com.zenvibex.core.audio.medley.analysis.lyric

class SentimentAnalyzer {

    companion object {
        /**
         * Word weights: positive entries are all listed before negative ones, and the sign alone
         * decides whether a matched line counts as positive or negative.
         */
        private val DUTIR_DICT = mapOf(
            "快乐" to 0.8, "幸福" to 0.9, "高兴" to 0.75, "开心" to 0.7, "喜悦" to 0.78,
            "愉快" to 0.72, "欢乐" to 0.76, "美好" to 0.65, "甜蜜" to 0.68, "温馨" to 0.60,
            "浪漫" to 0.55, "感动" to 0.50, "赞美" to 0.62, "欣赏" to 0.58, "敬爱" to 0.65,
            "喜欢" to 0.60, "祝福" to 0.55, "庆祝" to 0.52, "胜利" to 0.50, "成功" to 0.48,
            "希望" to 0.45, "梦想" to 0.50, "骄傲" to 0.40, "自豪" to 0.45, "满足" to 0.42,
            "幸运" to 0.55, "乐观" to 0.50, "和谐" to 0.48, "阳光" to 0.52, "灿烂" to 0.50,
            "辉煌" to 0.48, "精彩" to 0.45, "优秀" to 0.42, "善良" to 0.55, "真诚" to 0.50,
            "信任" to 0.42, "自由" to 0.40, "和平" to 0.45, "感恩" to 0.58, "珍惜" to 0.48,
            "可爱" to 0.52, "美妙" to 0.60, "温暖" to 0.55, "亲切" to 0.50, "兴奋" to 0.48,
            "惊喜" to 0.52, "微笑" to 0.42, "笑容" to 0.45, "爱" to 0.65,
            "悲伤" to -0.7, "痛苦" to -0.75, "伤心" to -0.68, "难过" to -0.60, "哀伤" to -0.72,
            "忧郁" to -0.55, "沮丧" to -0.58, "失落" to -0.50, "孤独" to -0.52, "寂寞" to -0.48,
            "绝望" to -0.80, "悲哀" to -0.65, "忧愁" to -0.50, "愁苦" to -0.55, "心碎" to -0.78,
            "泪" to -0.40, "哭泣" to -0.55, "哭" to -0.45, "愤怒" to -0.80, "生气" to -0.60,
            "恼火" to -0.58, "暴怒" to -0.85, "气愤" to -0.62, "怨恨" to -0.70, "憎恨" to -0.75,
            "恨" to -0.72, "仇恨" to -0.78, "厌恶" to -0.60, "讨厌" to -0.50, "烦躁" to -0.45,
            "焦躁" to -0.48, "恐惧" to -0.75, "害怕" to -0.60, "惊慌" to -0.55, "恐慌" to -0.62,
            "畏惧" to -0.58, "不安" to -0.40, "焦虑" to -0.52, "紧张" to -0.40, "担忧" to -0.38,
            "担心" to -0.35, "恶心" to -0.55, "鄙视" to -0.45, "羞愧" to -0.40, "尴尬" to -0.35,
            "惭愧" to -0.38, "后悔" to -0.42, "嫉妒" to -0.50, "苦恼" to -0.48, "疲惫" to -0.35,
            "疲倦" to -0.32, "压抑" to -0.50, "沉重" to -0.38, "黑暗" to -0.42, "消极" to -0.40,
            "悲观" to -0.45, "残酷" to -0.55, "残忍" to -0.58, "虚伪" to -0.50, "欺骗" to -0.55,
            "埋怨" to -0.40, "责怪" to -0.38, "悲愤" to -0.65, "麻木" to -0.30, "空虚" to -0.40,
            "迷茫" to -0.35, "无助" to -0.45, "煎熬" to -0.55, "挣扎" to -0.30
        )

        /**
         * Category label per word; analyzeLine never reads it, so a word's label and the sign of
         * its weight are independent (for example, some negative words are labelled sadness,
         * others disgust).
         */
        private val WORD_CATEGORY = mapOf(
            "快乐" to "happiness", "幸福" to "happiness", "高兴" to "happiness", "开心" to "happiness",
            "喜悦" to "happiness", "愉快" to "happiness", "欢乐" to "happiness", "美好" to "happiness",
            "甜蜜" to "happiness", "温馨" to "happiness", "浪漫" to "happiness", "感动" to "happiness",
            "赞美" to "happiness", "欣赏" to "happiness", "敬爱" to "happiness", "喜欢" to "happiness",
            "祝福" to "happiness", "庆祝" to "happiness", "胜利" to "happiness", "成功" to "happiness",
            "希望" to "happiness", "梦想" to "happiness", "骄傲" to "happiness", "自豪" to "happiness",
            "满足" to "happiness", "幸运" to "happiness", "乐观" to "happiness", "和谐" to "happiness",
            "阳光" to "happiness", "灿烂" to "happiness", "辉煌" to "happiness", "精彩" to "happiness",
            "优秀" to "happiness", "善良" to "happiness", "真诚" to "happiness", "信任" to "happiness",
            "自由" to "happiness", "和平" to "happiness", "感恩" to "happiness", "珍惜" to "happiness",
            "可爱" to "happiness", "美妙" to "happiness", "温暖" to "happiness", "亲切" to "happiness",
            "兴奋" to "happiness", "惊喜" to "happiness", "微笑" to "happiness", "笑容" to "happiness",
            "爱" to "happiness",
            "悲伤" to "sadness", "痛苦" to "sadness", "伤心" to "sadness", "难过" to "sadness",
            "哀伤" to "sadness", "忧郁" to "sadness", "沮丧" to "sadness", "失落" to "sadness",
            "孤独" to "sadness", "寂寞" to "sadness", "绝望" to "sadness", "悲哀" to "sadness",
            "忧愁" to "sadness", "愁苦" to "sadness", "心碎" to "sadness", "泪" to "sadness",
            "哭泣" to "sadness", "哭" to "sadness",
            "愤怒" to "anger", "生气" to "anger", "恼火" to "anger", "暴怒" to "anger",
            "气愤" to "anger", "怨恨" to "anger", "憎恨" to "anger", "恨" to "anger",
            "仇恨" to "anger",
            "厌恶" to "disgust", "讨厌" to "disgust", "烦躁" to "anger", "焦躁" to "anger",
            "恐惧" to "fear", "害怕" to "fear", "惊慌" to "fear", "恐慌" to "fear",
            "畏惧" to "fear", "不安" to "fear", "焦虑" to "fear", "紧张" to "fear",
            "担忧" to "fear", "担心" to "fear",
            "恶心" to "disgust", "鄙视" to "disgust", "羞愧" to "disgust", "尴尬" to "disgust",
            "惭愧" to "disgust", "后悔" to "disgust", "嫉妒" to "disgust", "苦恼" to "disgust",
            "疲惫" to "disgust", "疲倦" to "disgust", "压抑" to "disgust", "沉重" to "disgust",
            "黑暗" to "disgust", "消极" to "disgust", "悲观" to "disgust", "残酷" to "disgust",
            "残忍" to "disgust", "虚伪" to "disgust", "欺骗" to "disgust", "埋怨" to "anger",
            "责怪" to "anger", "悲愤" to "anger", "麻木" to "disgust", "空虚" to "disgust",
            "迷茫" to "disgust", "无助" to "sadness", "煎熬" to "sadness", "挣扎" to "sadness"
        )
    }

    fun analyze(lyrics: List<String>, language: String = "zh"): SentimentResult {
        // Blank lines are dropped before scoring, so they affect neither the sums nor the match
        // count.
        val validLines = lyrics.filter { !it.isBlank() }
        var totalScore = 0.0
        var totalIntensity = 0.0
        var positiveCount = 0
        var negativeCount = 0
        var matchedCount = 0
        val emotionCounts = mutableMapOf<String, Int>()

        for (line in validLines) {
            val lineScore = analyzeLine(line)
            // Only lines with a nonzero average count as matched, so a line whose words cancel
            // out, such as a 0.50 word and a -0.50 word, is treated like a line with no hits.
            if (lineScore != 0.0) {
                totalScore += lineScore
                totalIntensity += kotlin.math.abs(lineScore)
                matchedCount++
                if (lineScore > 0) positiveCount++ else negativeCount++

                val emotions = findCategoriesInLine(line)
                // Categories are counted once per occurrence, so a line with the same sadness word
                // twice adds 2 to sadness.
                for (cat in emotions) {
                    emotionCounts[cat] = (emotionCounts[cat] ?: 0) + 1
                }
            }
        }

        // Nothing matched, so all numbers are zero and no category is reported, which avoids
        // dividing by zero below.
        if (matchedCount == 0) {
            return SentimentResult(
                score = 0.0,
                intensity = 0.0,
                positiveRatio = 0.0,
                negativeRatio = 0.0,
                dominantCategory = null
            )
        }

        // Each line score is already within [-1, 1], so the average of lines scoring 0.8 and -0.4
        // is 0.2; the clamp only bounds the result. Intensity averages absolute values, giving 0.6
        // for the same two lines.
        val avgSentiment = (totalScore / matchedCount).coerceIn(-1.0, 1.0)
        val avgIntensity = (totalIntensity / matchedCount).coerceIn(0.0, 1.0)
        // On this path the two ratios sum to 1; for example, 3 positive and 1 negative line give
        // 0.75 and 0.25.
        val posRatio = if (positiveCount + negativeCount > 0) positiveCount.toDouble() / (positiveCount + negativeCount) else 0.0
        val negRatio = if (positiveCount + negativeCount > 0) negativeCount.toDouble() / (positiveCount + negativeCount) else 0.0
        // The map keeps insertion order and maxByOrNull returns the first largest entry, so a tie
        // goes to the category seen first; the result is null if no category was counted.
        val dominant = emotionCounts.maxByOrNull { it.value }?.key

        return SentimentResult(
            score = avgSentiment,
            intensity = avgIntensity,
            positiveRatio = posRatio,
            negativeRatio = negRatio,
            dominantCategory = dominant
        )
    }

    /**
     * Returns the mean weight of the dictionary words found in one line, clamped to [-1, 1], or
     * 0.0 when none are found.
     */
    fun analyzeLine(line: String): Double {
        if (line.isBlank()) return 0.0

        var totalScore = 0.0
        var matchCount = 0

        // Longest words are tried first at each position, so a two-character word wins over a
        // one-character word that starts it. The sort is stable, so words of equal length keep
        // table order. The list is rebuilt on every call.
        val sortedWords = DUTIR_DICT.keys.sortedByDescending { it.length }
        val matchedRanges = mutableSetOf<IntRange>()

        var i = 0
        // At each index, a hit jumps past the whole word, so matches never overlap; a miss moves
        // one character forward.
        while (i < line.length) {
            val match = findFirstMatch(line, i, sortedWords, matchedRanges)
            if (match != null) {
                totalScore += match.score
                matchCount++
                i = match.nextIndex
            } else {
                i++
            }
        }

        // Example: a line containing words weighted 0.8 and -0.7 scores (0.8 - 0.7) / 2 = 0.05.
        return if (matchCount > 0) (totalScore / matchCount).coerceIn(-1.0, 1.0) else 0.0
    }

    /**
     * nextIndex is the position just after the matched word, where the scan resumes.
     */
    private data class MatchInfo(val score: Double, val nextIndex: Int)

    /**
     * Returns one label per word found, in line order, with repeats kept; it uses the same
     * left-to-right scan as analyzeLine but reads labels instead of weights.
     */
    private fun findCategoriesInLine(line: String): List<String> {
        val categories = mutableListOf<String>()
        val sortedWords = DUTIR_DICT.keys.sortedByDescending { it.length }
        val matchedRanges = mutableSetOf<IntRange>()

        var i = 0
        while (i < line.length) {
            val match = findFirstMatchWithCategory(line, i, sortedWords, matchedRanges)
            if (match != null) {
                categories.add(match.category)
                i = match.nextIndex
            } else {
                i++
            }
        }
        return categories
    }

    /**
     * Tries each word, longest first, at startIndex and returns the first that fits in the line
     * and matches there, recording its character range.
     */
    private fun findFirstMatch(line: String, startIndex: Int, sortedWords: List<String>, matchedRanges: MutableSet<IntRange>): MatchInfo? {
        for (word in sortedWords) {
            val endIndex = startIndex + word.length
            if (endIndex <= line.length && matchedRanges.none { it.first <= startIndex && it.last >= endIndex - 1 }) {
                // Compares only the word-length slice starting at startIndex, so a match must
                // begin exactly at this position.
                if (line.regionMatches(startIndex, word, 0, word.length, ignoreCase = true)) {
                    matchedRanges.add(startIndex until startIndex + word.length)
                    val score = DUTIR_DICT[word] ?: return null
                    return MatchInfo(score, startIndex + word.length)
                }
            }
        }
        return null
    }

    private data class CategoryMatchInfo(val category: String, val nextIndex: Int)

    /**
     * Same search as findFirstMatch, but a word with no category label is passed over so that
     * shorter words can still match at this position.
     */
    private fun findFirstMatchWithCategory(line: String, startIndex: Int, sortedWords: List<String>, matchedRanges: MutableSet<IntRange>): CategoryMatchInfo? {
        for (word in sortedWords) {
            val endIndex = startIndex + word.length
            if (endIndex <= line.length && matchedRanges.none { it.first <= startIndex && it.last >= endIndex - 1 }) {
                if (line.regionMatches(startIndex, word, 0, word.length, ignoreCase = true)) {
                    // A matching word without a label does not end the search; its range is not
                    // recorded and the loop moves to the next word.
                    val cat = WORD_CATEGORY[word] ?: continue
                    matchedRanges.add(startIndex until startIndex + word.length)
                    return CategoryMatchInfo(cat, startIndex + word.length)
                }
            }
        }
        return null
    }
}
