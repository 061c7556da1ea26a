/*
 * Turns TagFeatures into PresetTags by fixed threshold rules. mapToTags runs the rhythm, scene,
 * dining and genre rules in that order, each appending to one shared list, so tag order follows
 * rule order and a track can get several tags.
 */
package com.zenvibex.core.model

object TagRuleMapper {

    fun mapToTags(features: TagFeatures): List<PresetTag> {
        // A bpm of -1 or 0 returns no tags at all, even when genre alone would have given ROCK or
        // CLASSICAL.
        if (features.bpm < BPM_MIN_VALID) return emptyList()

        val tags = mutableListOf<PresetTag>()

        addRhythmTags(features, tags)
        addSceneTags(features, tags)
        addDiningTag(features, tags)
        addGenreTags(features, tags)

        return tags
    }

    // ---------- 节奏类：仅凭 bpm / energyLevel / beatClarity 判定 ----------

    private fun addRhythmTags(f: TagFeatures, tags: MutableList<PresetTag>) {
        // PASSIONATE: 高能量（bpm >= 130 或 energyLevel == 高），适合热情演唱
        if (f.bpm >= BPM_HIGH || f.energyLevel == EnergyLevel.HIGH) {
            tags.add(PresetTag.PASSIONATE)
        }
        // PARTY: 中高 BPM + 清晰节拍，派对氛围。bpm 范围为闭区间 [100, 160]
        if (f.bpm in BPM_PARTY_MIN..BPM_PARTY_MAX && f.beatClarity == BeatClarity.STRONG) {
            tags.add(PresetTag.PARTY)
        }
        // WORKOUT: 高 BPM + 节拍清晰度 >= 中等，健身节奏提示
        if (f.bpm >= BPM_WORKOUT_MIN && f.beatClarity >= BeatClarity.CLEAR) {
            tags.add(PresetTag.WORKOUT)
        }
    }

    // ---------- 场景类：bpm + energyLevel + mood 组合 ----------

    private fun addSceneTags(f: TagFeatures, tags: MutableList<PresetTag>) {
        // Both flags need an exact match to the constant, so DRIVING fires for any energy level
        // other than SOFT.
        val softEnergy = f.energyLevel == EnergyLevel.SOFT
        val melancholy = f.mood == Mood.MELANCHOLY

        // DRIVING: 中高 BPM + 非低能量，适合驾车哼唱。bpm 范围为闭区间 [90, 130]
        if (f.bpm in BPM_DRIVE_MIN..BPM_DRIVE_MAX && !softEnergy) {
            tags.add(PresetTag.DRIVING)
        }
        // STUDY: 平稳可聚焦 BPM + 低能量，学习背景
        if (f.bpm in BPM_STUDY_MIN..BPM_STUDY_MAX && softEnergy) {
            tags.add(PresetTag.STUDY)
        }
        // SAD: 忧郁情绪 + 缓慢 BPM，倾诉/抒情
        if (melancholy && f.bpm < BPM_SAD_MAX) {
            tags.add(PresetTag.SAD)
        }
        // CHILL: 慢 BPM + 低能量 + 非忧郁，轻松放松
        if (f.bpm < BPM_SLOW_MAX && softEnergy && !melancholy) {
            tags.add(PresetTag.CHILL)
        }
    }

    // ---------- 用餐类：bpm + 曲风/情绪 ----------

    private fun addDiningTag(f: TagFeatures, tags: MutableList<PresetTag>) {
        val diningGenre = f.genre in DINING_GENRES
        val diningMood = f.mood == Mood.CHEERFUL
        // Example: jazz at bpm 100 without HIGH energy gets DINING, but the same track at bpm 115
        // does not.
        if (f.bpm in BPM_DINING_MIN..BPM_DINING_MAX
            && (diningGenre || diningMood)
            && f.energyLevel != EnergyLevel.HIGH
        ) {
            tags.add(PresetTag.DINING)
        }
    }

    // ---------- 音乐风格类：仅凭 genre 字段 ----------

    private fun addGenreTags(f: TagFeatures, tags: MutableList<PresetTag>) {
        // These checks are independent, so classical at bpm 90 without HIGH energy gets both
        // DINING and CLASSICAL.
        if (f.genre == "rock") tags.add(PresetTag.ROCK)
        if (f.genre == "classical") tags.add(PresetTag.CLASSICAL)
    }

    // ---------- 阈值常量 ----------

    private const val BPM_MIN_VALID = 1

    /**
     * Also the upper bound of DRIVING, so bpm 130 gets PASSIONATE and, if not soft, DRIVING.
     */
    private const val BPM_HIGH = 130

    private const val BPM_WORKOUT_MIN = 120

    private const val BPM_DRIVE_MIN = 90

    private const val BPM_DRIVE_MAX = 130

    private const val BPM_PARTY_MIN = 100
    private const val BPM_PARTY_MAX = 160

    private const val BPM_SAD_MAX = 120

    private const val BPM_SLOW_MAX = 90

    private const val BPM_STUDY_MIN = 60
    private const val BPM_STUDY_MAX = 100

    private const val BPM_DINING_MIN = 70
    private const val BPM_DINING_MAX = 110

    private val DINING_GENRES = setOf("jazz", "rnb", "classical", "folk")
}
