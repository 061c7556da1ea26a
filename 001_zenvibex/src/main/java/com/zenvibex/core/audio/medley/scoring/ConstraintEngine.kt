/*
 * Checks an ordered list of songs against hard rules and scores it on soft ones to judge a medley
 * sequence. validateHardConstraints runs six checks in a fixed order and joins their violations;
 * most checks walk adjacent pairs. evaluateSoftConstraints computes five scores in [0, 1] and
 * combines them with the weights from ConstraintSettings. Key, gender, genre and year come from
 * the SongMetadataProvider, while ID, artist, duration, energy and BPM are read from the Song
 * itself, and key compatibility values come from the KeyDetector. evaluate runs both passes and
 * sets the overall score to 0 when any hard violation exists.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.KeyDetector
import com.zenvibex.core.audio.medley.analysis.MusicKey
import com.zenvibex.core.model.Song
import kotlin.math.abs

/**
 * 硬约束剪枝引擎和软约束评分引擎。
 *
 * 硬约束为不可违反规则（三全音、调性兼容性、同歌手限制、同性别限制、重复歌曲、
 * 总时长限制），任一违反即整串剪枝。软约束为可加权优化规则（流派多样性、
 * 年代递进、能量平滑、BPM渐变、调性过渡），权重可在
 * [ConstraintSettings.softConstraintWeights] 中独立配置。
 *
 * 元数据获取通过 [SongMetadataProvider] 进行。
 */
public class ConstraintEngine(
    private val keyDetector: KeyDetector = KeyDetector(),
    private val metadataProvider: SongMetadataProvider = DefaultSongMetadataProvider()
) {

    // ==================== 硬约束 ====================

    /**
     * 验证硬约束。
     *
     * 依次检查六个硬约束（三全音、同歌手、同性别、重复歌曲、总时长、调性兼容性），
     * 返回收集到的全部违规信息。
     *
     * @param songs 待验证的歌曲列表
     * @param settings 约束设置，默认使用 [ConstraintSettings] 默认值
     * @return 约束校验结果
     */
    public fun validateHardConstraints(
        songs: List<Song>,
        settings: ConstraintSettings = ConstraintSettings()
    ): ConstraintViolationResult {
        // Violations are appended in the order of the checks below, so tritone issues come first
        // and key-compatibility issues last; nothing stops early, so every rule reports even after
        // an earlier one fails.
        val violations = mutableListOf<ConstraintViolation>()

        // 硬约束1: 三全音检测
        violations.addAll(checkTritone(songs))

        // 硬约束2: 同歌手限制
        violations.addAll(checkSameArtist(songs, settings.maxSameArtistConsecutive))

        // 硬约束3: 同性别限制
        violations.addAll(checkSameGender(songs, settings.maxSameGenderConsecutive))

        // 硬约束4: 重复歌曲检测
        violations.addAll(checkDuplicateSong(songs))

        // 硬约束5: 总时长限制
        violations.addAll(checkTotalDuration(songs, settings.maxTotalDurationMs))

        // 硬约束6: 调性兼容性
        violations.addAll(checkKeyCompatibility(songs, settings.minKeyCompatibility))

        // isValid depends only on whether the list is empty, so a WARNING-severity key violation
        // invalidates the sequence just as an ERROR one does.
        return ConstraintViolationResult(
            isValid = violations.isEmpty(),
            violations = violations
        )
    }

    /**
     * 检查三全音：相邻歌曲是否构成三全音关系。
     *
     * Camelot距离为6即为三全音。
     */
    private fun checkTritone(songs: List<Song>): List<ConstraintViolation> {
        val violations = mutableListOf<ConstraintViolation>()
        // Fewer than two songs have no adjacent pair, so the empty list is returned; the other
        // pairwise checks use the same guard.
        if (songs.size < 2) return violations

        for (i in 0 until songs.size - 1) {
            // A pair where either key is null is skipped rather than treated as a violation.
            val keyA = metadataProvider.musicKey(songs[i])
            val keyB = metadataProvider.musicKey(songs[i + 1])

            if (keyA != null && keyB != null && isTritone(keyA, keyB)) {
                violations.add(
                    ConstraintViolation(
                        rule = "TRITONE",
                        description = "歌曲 '${songs[i].title}' 与 '${songs[i + 1].title}' 构成三全音关系",
                        involvedIndices = listOf(i, i + 1)
                    )
                )
            }
        }

        return violations
    }

    /**
     * 检查三全音关系。
     *
     * 三全音检测基于 Camelot 轮盘距离：两个调间的最短距离为6时构成三全音。
     *
     * @param keyA 第一个调
     * @param keyB 第二个调
     * @return true 如果两个调构成三全音关系
     */
    public fun isTritone(keyA: MusicKey, keyB: MusicKey): Boolean {
        // The absolute difference of the two positions must be exactly 6: positions 2 and 8 give 6
        // and match, while 3 and 10 give 7 and do not.
        val distance = abs(keyA.camelotPosition - keyB.camelotPosition)
        return distance == 6
    }

    /**
     * 检查调性兼容性：相邻歌曲调性兼容性是否低于最低阈值。
     *
     * 当所有歌曲都缺少调性信息时，静默跳过检查（不产生违规）。
     *
     * @param songs 待检查的歌曲列表
     * @param minCompatibility 最低兼容性阈值
     * @return 调性不兼容违规列表（兼容性 < 0.05 的为严重级别）
     */
    private fun checkKeyCompatibility(songs: List<Song>, minCompatibility: Float): List<ConstraintViolation> {
        val violations = mutableListOf<ConstraintViolation>()
        if (songs.size < 2) return violations

        // 如果全部歌曲都无调性信息，静默跳过
        val allKeysNull = songs.all { metadataProvider.musicKey(it) == null }
        if (allKeysNull) return violations

        // When at least one key exists, each pair with a missing key is still skipped on its own,
        // so a sequence with only one known key produces no violation.
        for (i in 0 until songs.size - 1) {
            val keyA = metadataProvider.musicKey(songs[i])
            val keyB = metadataProvider.musicKey(songs[i + 1])

            if (keyA != null && keyB != null) {
                val compatibility = keyDetector.calculateKeyCompatibility(keyA, keyB)
                if (compatibility < minCompatibility) {
                    // Any pair under the threshold is reported, and values below 0.05 are ERROR
                    // while the rest are WARNING. For example, with minCompatibility 0.3 a score
                    // of 0.2 gives WARNING and 0.03 gives ERROR.
                    val severity = if (compatibility < 0.05f) ViolationSeverity.ERROR else ViolationSeverity.WARNING
                    violations.add(
                        ConstraintViolation(
                            rule = "KEY_COMPATIBILITY",
                            description = "歌曲 '${songs[i].title}' 与 '${songs[i + 1].title}' " +
                                    "调性兼容性 ${"%.2f".format(compatibility)} 低于阈值 $minCompatibility",
                            severity = severity,
                            involvedIndices = listOf(i, i + 1)
                        )
                    )
                }
            }
        }
        return violations
    }

    /**
     * 检查同歌手限制：同一歌手连续出现次数不得超过上限。
     */
    private fun checkSameArtist(songs: List<Song>, maxConsecutive: Int): List<ConstraintViolation> {
        val violations = mutableListOf<ConstraintViolation>()
        if (songs.size < 2) return violations

        // Length of the current run of same-artist songs; it starts at one for the first song.
        var consecutiveCount = 1

        for (i in 1 until songs.size) {
            if (isSameArtist(songs[i - 1].artist, songs[i].artist)) {
                consecutiveCount++
                if (consecutiveCount > maxConsecutive) {
                    violations.add(
                        ConstraintViolation(
                            rule = "SAME_ARTIST",
                            description = "同一歌手连续出现 $consecutiveCount 次（上限 $maxConsecutive）",
                            involvedIndices = listOf(i - consecutiveCount + 1, i)
                        )
                    )
                }
            } else {
                // A different artist ends the run, so counting restarts from the current song.
                consecutiveCount = 1
            }
        }

        return violations
    }

    /**
     * 检查同性别限制：同一性别连续出现次数不得超过上限。
     *
     * 当所有歌曲都缺少性别信息时，静默跳过检查。
     */
    private fun checkSameGender(songs: List<Song>, maxConsecutive: Int): List<ConstraintViolation> {
        val violations = mutableListOf<ConstraintViolation>()
        if (songs.size < 2) return violations

        // 如果全部歌曲都无性别信息，静默跳过
        val allGenderNull = songs.all { metadataProvider.gender(it) == null }
        if (allGenderNull) return violations

        var consecutiveCount = 1

        for (i in 1 until songs.size) {
            val genderA = metadataProvider.gender(songs[i - 1])
            val genderB = metadataProvider.gender(songs[i])

            // A null gender on either side ends the run just as a mismatch does, so an
            // unknown-gender song between two same-gender runs keeps them from adding up.
            if (genderA != null && genderB != null && genderA.equals(genderB, ignoreCase = true)) {
                consecutiveCount++
                if (consecutiveCount > maxConsecutive) {
                    violations.add(
                        ConstraintViolation(
                            rule = "SAME_GENDER",
                            description = "同一性别连续出现 $consecutiveCount 次（上限 $maxConsecutive）",
                            involvedIndices = listOf(i - consecutiveCount + 1, i)
                        )
                    )
                }
            } else {
                consecutiveCount = 1
            }
        }

        return violations
    }

    /**
     * 检查歌手是否相同。
     *
     * 仅使用歌手信息作为判断依据，不需要歌名重叠。
     *
     * @param artistA 第一首歌的歌手
     * @param artistB 第二首歌的歌手
     * @return true 如果两首歌的歌手相同
     */
    public fun isSameArtist(artistA: String, artistB: String): Boolean {
        // Whitespace at both ends and letter case are ignored, so " Abc" and "abc " count as the
        // same artist.
        return artistA.trim().equals(artistB.trim(), ignoreCase = true)
    }

    /**
     * 检查重复歌曲：同一歌曲是否在串中出现多次。
     *
     * 使用歌曲ID进行精确匹配检测。
     */
    private fun checkDuplicateSong(songs: List<Song>): List<ConstraintViolation> {
        val violations = mutableListOf<ConstraintViolation>()
        // Maps each song ID to every index where it appears; mutableMapOf keeps insertion order,
        // so violations come out in order of each ID's first appearance.
        val seenIds = mutableMapOf<String, MutableList<Int>>()

        songs.forEachIndexed { index, song ->
            seenIds.getOrPut(song.id) { mutableListOf() }.add(index)
        }

        for ((songId, indices) in seenIds) {
            // An ID seen three times yields one violation listing all three indices, not one
            // violation per repeat.
            if (indices.size > 1) {
                violations.add(
                    ConstraintViolation(
                        rule = "DUPLICATE_SONG",
                        description = "歌曲 '$songId' 重复出现了 ${indices.size} 次",
                        involvedIndices = indices
                    )
                )
            }
        }

        return violations
    }

    /**
     * 检查总时长限制。
     */
    private fun checkTotalDuration(songs: List<Song>, maxDurationMs: Long): List<ConstraintViolation> {
        // An empty list sums to 0 and passes, and a total equal to the limit also passes, since
        // only a strictly greater total is reported.
        val totalDuration = songs.sumOf { it.durationMs }
        return if (totalDuration > maxDurationMs) {
            listOf(
                ConstraintViolation(
                    rule = "TOTAL_DURATION",
                    description = "总时长 ${totalDuration}ms 超过上限 ${maxDurationMs}ms"
                )
            )
        } else {
            emptyList()
        }
    }

    // ==================== 软约束 ====================

    /**
     * 评估软约束并计算加权分数。
     *
     * 评估5项软约束：流派多样性、年代递进性、能量平滑度、BPM渐变、调性过渡，
     * 使用 [ConstraintSettings.softConstraintWeights] 中各项权重加权求和。
     *
     * @param songs 待评估的歌曲列表
     * @param settings 约束设置，默认使用 [ConstraintSettings] 默认值
     * @return [SoftConstraintScore] 各维度分数及加权总分
     */
    public fun evaluateSoftConstraints(
        songs: List<Song>,
        settings: ConstraintSettings = ConstraintSettings()
    ): SoftConstraintScore {
        // maxOf keeps the count from going negative for an empty list; for a single song the count
        // is 0, so each pairwise score below returns 1.0.
        val pairCount = maxOf(songs.size - 1, 0)

        // An empty list reports a perfect score in every dimension, but its total is forced to 0
        // rather than computed from those scores.
        if (songs.isEmpty()) {
            return SoftConstraintScore(
                genreDiversityScore = 1.0f,
                eraProgressivenessScore = 1.0f,
                energySmoothnessScore = 1.0f,
                bpmGradualChangeScore = 1.0f,
                keyCompatibilityScore = 1.0f,
                weightedTotal = 0f
            )
        }

        val genreDiversityScore = computeGenreDiversityScore(songs)
        val eraProgressivenessScore = computeEraProgressivenessScore(songs)
        val energySmoothnessScore = computeEnergySmoothnessScore(songs, pairCount)
        val bpmGradualChangeScore = computeBpmGradualChangeScore(songs, pairCount)
        val keyCompatibilityScore = computeKeyCompatibilityScore(songs, pairCount)

        val w = settings.softConstraintWeights
        // Each dimension score lies in [0, 1], and the sum is clamped to [0, 1] when returned. For
        // example, weights of 0.2 each with scores 1, 0.5, 1, 1 and 0.5 give 0.8.
        val weightedTotal = w.genreDiversity * genreDiversityScore +
                w.eraProgressiveness * eraProgressivenessScore +
                w.energySmoothness * energySmoothnessScore +
                w.bpmGradualChange * bpmGradualChangeScore +
                w.keyCompatibility * keyCompatibilityScore

        return SoftConstraintScore(
            genreDiversityScore = genreDiversityScore,
            eraProgressivenessScore = eraProgressivenessScore,
            energySmoothnessScore = energySmoothnessScore,
            bpmGradualChangeScore = bpmGradualChangeScore,
            keyCompatibilityScore = keyCompatibilityScore,
            weightedTotal = weightedTotal.coerceIn(0f, 1f)
        )
    }

    /**
     * 流派多样性评分。
     *
     * 流派相同的相邻歌曲越多，多样性分数越低。仅在两首歌均有流派信息时计入。
     */
    private fun computeGenreDiversityScore(songs: List<Song>): Float {
        if (songs.size < 2) return 1.0f

        var sameGenreCount = 0
        for (i in 0 until songs.size - 1) {
            val genreA = metadataProvider.genre(songs[i])
            val genreB = metadataProvider.genre(songs[i + 1])
            // Pairs with a missing genre count as different yet stay in the denominator, so
            // unknown genres raise the score. Example: 5 songs with 2 matching pairs give 1 - 2/4
            // = 0.5.
            if (genreA != null && genreB != null && genreA.equals(genreB, ignoreCase = true)) {
                sameGenreCount++
            }
        }

        // 归一化：sameGenre越多多样性越低，最低不低于0
        return maxOf(0f, 1.0f - sameGenreCount.toFloat() / (songs.size - 1))
    }

    /**
     * 年代递进性评分。
     *
     * 年代从早到晚越平滑，分数越高。仅在两首歌均有年代信息时计入。
     */
    private fun computeEraProgressivenessScore(songs: List<Song>): Float {
        if (songs.size < 2) return 1.0f

        var inversionCount = 0
        for (i in 1 until songs.size) {
            val yearA = metadataProvider.year(songs[i - 1])
            val yearB = metadataProvider.year(songs[i])
            // A pair with a null or negative year on either side is left out entirely.
            if (yearA != null && yearB != null && yearA >= 0 && yearB >= 0) {
                if (yearB < yearA) {
                    // 年代倒退
                    inversionCount++
                }
            }
        }

        // Unlike the other scores, this one is not divided by the pair count. Each backward step
        // costs 0.05, so 3 inversions give 0.85 whatever the length, and the score reaches 0 at 20
        // inversions.
        return maxOf(0f, 1.0f - inversionCount * 0.05f)
    }

    /**
     * 能量平滑度评分。
     *
     * 相邻歌曲能量等级落差越大，平滑度分数越低。
     */
    private fun computeEnergySmoothnessScore(songs: List<Song>, pairCount: Int): Float {
        // pairCount is passed in by evaluateSoftConstraints and must equal songs.size - 1; a
        // larger value makes the loop read past the list, and a smaller one skips pairs.
        if (pairCount < 1) return 1.0f

        var largeJumpCount = 0
        for (i in 0 until pairCount) {
            val energyA = songs[i].energyLevel
            val energyB = songs[i + 1].energyLevel
            // Negative energy skips the pair, but the pair still counts in pairCount. Only a gap
            // above 2 is a jump: levels 1 then 5 count, while 5 then 7 do not.
            if (energyA >= 0 && energyB >= 0 && abs(energyA - energyB) > 2) {
                largeJumpCount++
            }
        }

        // Example: energies 1, 5 and 6 give one jump over two pairs, so the score is 1 - 1/2 =
        // 0.5.
        return maxOf(0f, 1.0f - largeJumpCount.toFloat() / pairCount)
    }

    /**
     * BPM渐变评估。
     *
     * 相邻歌曲BPM差异越小，渐变分数越高。仅在两首歌均有BPM信息时计入。
     */
    private fun computeBpmGradualChangeScore(songs: List<Song>, pairCount: Int): Float {
        if (pairCount < 1) return 1.0f

        var largeBpmChangeCount = 0
        for (i in 0 until pairCount) {
            val bpmA = songs[i].bpm
            val bpmB = songs[i + 1].bpm
            if (bpmA > 0 && bpmB > 0) {
                // The change is measured relative to the faster tempo: 100 and 130 give 30/130 ≈
                // 0.23 and count as large, while 100 and 120 give 20/120 ≈ 0.17 and do not. A BPM
                // of zero or below skips the pair, which also avoids dividing by zero.
                val bpmChangeRatio = abs(bpmA - bpmB).toFloat() / maxOf(bpmA, bpmB)
                if (bpmChangeRatio > 0.2f) {
                    largeBpmChangeCount++
                }
            }
        }

        return maxOf(0f, 1.0f - largeBpmChangeCount.toFloat() / pairCount)
    }

    /**
     * 调性过渡评估。
     *
     * 使用 KeyDetector 计算相邻歌曲调性兼容性的平均分。
     * 当歌曲缺少调性信息时，该维度默认给出中立分数 0.5。
     */
    private fun computeKeyCompatibilityScore(songs: List<Song>, pairCount: Int): Float {
        if (pairCount < 1) return 1.0f

        var totalCompatibility = 0f

        for (i in 0 until pairCount) {
            val keyA = metadataProvider.musicKey(songs[i])
            val keyB = metadataProvider.musicKey(songs[i + 1])

            val pairScore = if (keyA != null && keyB != null) {
                keyDetector.calculateKeyCompatibility(keyA, keyB)
            } else {
                // A missing key on either side adds a neutral 0.5 instead of being left out, so
                // unknown keys pull the average toward 0.5.
                0.5f
            }
            totalCompatibility += pairScore
        }

        val avgCompatibility = totalCompatibility / pairCount
        // Clamping keeps the result in [0, 1] even if the detector returns values outside that
        // range.
        return avgCompatibility.coerceIn(0f, 1f)
    }

    // ==================== 统一评估 ====================

    /**
     * 执行完整约束评估：硬约束校验 + 软约束评分。
     *
     * 返回 [ConstraintEvalResult] 包含硬约束结果和软约束评分。
     *
     * @param songs 歌曲列表
     * @param settings 约束设置
     * @return 约束评估结果
     */
    public fun evaluate(
        songs: List<Song>,
        settings: ConstraintSettings = ConstraintSettings()
    ): ConstraintEvalResult {
        val hardResult = validateHardConstraints(songs, settings)
        // Soft scores are computed even when hard constraints fail, so the soft breakdown is
        // always filled in.
        val softScore = evaluateSoftConstraints(songs, settings)

        // One hard violation of any severity sets the overall score to 0, so the soft total only
        // tells apart sequences that pass every hard rule.
        val overallScore = if (hardResult.isValid) {
            softScore.weightedTotal
        } else {
            0.0f  // 硬约束违反直接判定为不合格
        }

        return ConstraintEvalResult(
            hardConstraintResult = hardResult,
            softConstraintScore = softScore,
            overallScore = overallScore
        )
    }
}
