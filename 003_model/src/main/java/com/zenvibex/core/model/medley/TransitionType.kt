package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

// ===== 衔接配置 =====

/** 衔接类型 */
@Serializable
enum class TransitionType {
    /** 交叉淡化：A 尾淡出 + B 头淡入重叠播放 */
    CROSSFADE,

    /** 硬切：A 结束瞬间接 B 开始，无过渡 */
    HARD_CUT,

    /** 节拍匹配：在两首歌的节拍点对齐后再做叠化 */
    BEAT_MATCH;
}
