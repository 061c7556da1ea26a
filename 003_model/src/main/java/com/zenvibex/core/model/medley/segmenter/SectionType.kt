/*
 * Serializable set of song section kinds, including a separate instrumental kind.
 */
package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * 段落类型。
 */
@Serializable
enum class SectionType {
    INTRO, VERSE, CHORUS, BRIDGE, OUTRO, INSTRUMENTAL,
}
