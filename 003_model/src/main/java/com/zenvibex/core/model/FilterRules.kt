package com.zenvibex.core.model

import kotlinx.serialization.Serializable

/**
 * 데이터 매칭 조건. 직렬화 가능한 규칙 본문.
 */
@Serializable
data class FilterRules(
    // BPM 범위 — null 이면 무제한
    val bpmMin: Int? = null,
    val bpmMax: Int? = null,
    // 레벨 조건 — null 이면 조건 없음
    val energyLevel: Int? = null,
    val beatClarity: Int? = null,
    val mood: Int? = null,
    val preferredEnergy: Int? = null,
    val minEnergy: Int? = null,
    val maxEnergy: Int? = null,
    // 태그 매칭
    val tags: List<String> = emptyList(),
    // 제외 태그
    val excludeTags: List<String> = emptyList(),
) {
    /**
     * True only when every field is unset: null levels and BPM bounds, and both tag lists empty.
     */
    fun isEmpty(): Boolean =
        bpmMin == null && bpmMax == null &&
            energyLevel == null && beatClarity == null && mood == null &&
            preferredEnergy == null && minEnergy == null && maxEnergy == null &&
            tags.isEmpty() && excludeTags.isEmpty()

    /**
     * One bound alone counts as a constraint; the missing side stays unbounded.
     */
    val hasBpmConstraint: Boolean
        get() = bpmMin != null || bpmMax != null
}
