package com.zenvibex.core.audio.medley.analysis.lyric

import kotlin.math.ln

/**
 * Extract topic keywords from lyrics using TF-IDF.
 *
 * For Chinese text, tokenization uses bigram (2-char window) so that
 * keywords are readable "phrases" rather than meaningless single characters.
 *
 * For a batch of songs, the IDF component accounts for how common a word
 * is across all songs in the set, down-weighting words shared by every song.
 */
class TopicExtractor {

    /**
     * Extract top-N keywords from a single song's lyrics.
     *
     * @param lyrics List of individual lyric lines
     * @param topN   Number of top keywords to return (default 5)
     * @return TopicResult with ranked keywords and dominant topic
     */
    fun extract(lyrics: List<String>, topN: Int = 5): TopicResult {
        val validLyrics = lyrics.filter { it.isNotBlank() }

        // Tokenize each line into bigrams
        val documents = validLyrics.map { tokenize(it) }
        // Counts every non-blank line, including lines with no CJK text, so those lines still
        // raise the IDF numerator.
        val totalDocs = documents.size

        // Term frequency: count occurrences across all lines
        val tf = LinkedHashMap<String, Int>()
        var totalWordCount = 0
        for (doc in documents) {
            for (token in doc) {
                tf[token] = tf.getOrDefault(token, 0) + 1
                totalWordCount++
            }
        }

        // Returns early when there are no tokens, which also keeps the TF division below from
        // dividing by zero.
        if (totalWordCount == 0) return TopicResult(emptyList(), null)

        // Document frequency: how many lines contain each word
        val df = LinkedHashMap<String, Int>()
        for (doc in documents) {
            val uniqueInDoc = doc.toSet()
            for (token in uniqueInDoc) {
                df[token] = df.getOrDefault(token, 0) + 1
            }
        }

        // TF-IDF score
        val scored = LinkedHashMap<String, Pair<Double, Int>>()
        for ((word, freq) in tf) {
            val dfCount = df.getOrDefault(word, 0).toDouble()
            // Smoothed IDF: a word found in every line gets ln(1) = 0 and scores zero. With 4
            // lines and the word in 1 of them, ln(5 / 2) ≈ 0.92. Since df never exceeds totalDocs,
            // the score is never negative.
            val idf = ln((1.0 + totalDocs) / (1.0 + dfCount))
            val tfScore = freq.toDouble() / totalWordCount.toDouble()
            scored[word] = Pair(tfScore * idf, freq)
        }

        // The sort is stable, so tied scores keep the first-seen order of the LinkedHashMap. A
        // topN of 0 gives an empty list, and a negative topN makes take throw.
        val topKeywords = scored.entries
            .sortedByDescending { it.value.first }
            .take(topN)
            .map { Keyword(it.key, it.value.first, it.value.second) }

        // The dominant topic is the single highest-scoring keyword, or null when there is none.
        val topic = topKeywords.firstOrNull()?.word

        return TopicResult(topKeywords, topic)
    }

    /**
     * Batch extraction: compute shared IDF across multiple songs,
     * then score each song's keywords against the shared corpus.
     *
     * Words that appear in every song get a low IDF and rank lower.
     *
     * @param songsLyrics  List of lyrics lists, one per song
     * @param topN         Number of top keywords per song
     * @return List of TopicResult, one per input song
     */
    fun extractBatch(songsLyrics: List<List<String>>, topN: Int = 5): List<TopicResult> {
        if (songsLyrics.isEmpty()) return emptyList()

        val totalSongs = songsLyrics.size

        // Pre-compute shared corpus IDF
        // Tokenize each song into a flat list of tokens
        val tokenizedSongs = songsLyrics.map { lyrics ->
            lyrics.filter { it.isNotBlank() }
                .flatMap { tokenize(it) }
        }

        // Document frequency across songs
        val globalDf = LinkedHashMap<String, Int>()
        for (tokens in tokenizedSongs) {
            val unique = tokens.toSet()
            for (t in unique) {
                globalDf[t] = globalDf.getOrDefault(t, 0) + 1
            }
        }

        // Songs with no tokens still count toward totalSongs. The output has the same size and
        // order as the input.
        return tokenizedSongs.map { tokens ->
            if (tokens.isEmpty()) return@map TopicResult(emptyList(), null)

            val totalWords = tokens.size

            // Per-song TF
            val tf = LinkedHashMap<String, Int>()
            for (t in tokens) {
                tf[t] = tf.getOrDefault(t, 0) + 1
            }

            // Score: TF * batch-IDF
            val scored = tf.map { (word, freq) ->
                val dfCount = globalDf.getOrDefault(word, 0).toDouble()
                // A song counts as one document here, so a word that appears in every song scores
                // 0 for each of them.
                val batchIdf = ln((1.0 + totalSongs) / (1.0 + dfCount))
                val tfScore = freq.toDouble() / totalWords.toDouble()
                Keyword(word, (tfScore * batchIdf), freq)
            }
                .sortedByDescending { it.score }
                .take(topN)

            TopicResult(
                scored,
                scored.firstOrNull()?.word
            )
        }
    }

    private fun tokenize(text: String): List<String> {
        val chineseText = extractChineseSegments(text)
        if (chineseText.isEmpty()) return emptyList()

        // Overlapping two-character windows: the segment "我爱你们" gives "我爱", "爱你", "你们". A
        // one-character segment gives no tokens, and stop words are removed after windowing.
        return chineseText.flatMap { seg ->
            if (seg.length < 2) emptyList()
            else (0 until seg.length - 1)
                .map { i -> seg.substring(i, i + 2) }
                .filter { it !in STOP_WORDS }
        }
    }

    private fun extractChineseSegments(text: String): List<String> {
        val segments = mutableListOf<String>()
        val sb = StringBuilder()
        for (ch in text) {
            if (isCjkChar(ch)) {
                sb.append(ch)
            } else if (sb.isNotEmpty()) {
                segments.add(sb.toString())
                sb.clear()
            }
        }
        // Flushes the last run of CJK characters when the text ends without a separator.
        if (sb.isNotEmpty()) segments.add(sb.toString())
        return segments
    }

    /**
     * Only the basic CJK Unified Ideographs block counts, so Latin letters, digits, punctuation
     * and ideographs outside this range split segments and are dropped.
     */
    private fun isCjkChar(c: Char): Boolean {
        val code = c.code
        return code in 0x4E00..0x9FFF
    }

    companion object {
        private val STOP_WORDS = setOf(
            "我们", "他们", "她们", "它们", "自己", "别人", "大家",
            "什么", "怎么", "怎样", "怎么样", "为什么", "哪儿", "哪里",
            "哪个", "哪些", "谁谁", "这个", "那个", "这些", "那些",
            "这里", "那里", "这边", "那边", "这么", "那么",
            "因为", "所以", "但是", "而且", "或者", "如果", "虽然", "不过",
            "可是", "然而", "即使", "尽管", "无论", "不管", "只要", "除非",
            "并且", "而是", "反而", "不但", "不仅", "虽说",
            "对于", "关于", "除了", "通过", "根据", "按照", "随着", "沿着", "顺着",
            "朝着", "为了", "由于", "至于", "基于", "鉴于", "比较", "更加",
            "非常", "十分", "特别", "尤其", "十分", "已经", "曾经", "正在",
            "将要", "终于", "然后", "最后", "首先", "接着", "顿时", "忽然",
            "突然", "仍然", "依然", "依旧", "始终", "从来", "向来", "根本",
            "基本", "之后", "之前", "以后", "以前", "现在", "将来", "未来",
            "过去", "目前", "如今", "此刻", "此时", "当时", "同时", "期间",
            "之中", "之间", "之上", "之下", "之内", "之外", "中间", "旁边",
            "左右", "前后", "上下",
            "一个", "一些", "一点", "有点", "许多", "很多", "大量", "所有",
            "任何", "一切", "全部", "整个", "每个", "别的", "其他", "多少",
            "总共", "一共", "一起", "一直", "一样", "一定", "一块",
            "能够", "可能", "应该", "必须", "需要", "可以", "愿意", "敢于", "善于",
            "的话", "似的", "是的", "不是", "就是", "还是", "只是", "可是", "但是", "然而", "没有",
            "还有", "也是", "或是", "或是", "开始", "结束", "起来", "出来", "进来", "回来",
            "过来", "上去", "下去", "进去", "回去", "出去", "开来", "真的", "这么", "那么",
            "怎么", "多么", "不过", "不然", "否则", "此外", "另外", "接着", "反正",
            "左右", "大约", "几乎", "似乎", "好像", "当然", "自然", "显然", "果然",
            "居然", "竟然", "原来", "本来", "主要", "重要", "必要", "一边", "一面",
            "方面", "部分", "程度", "范围", "以内", "以外", "以来", "之后"
        )
    }
}
