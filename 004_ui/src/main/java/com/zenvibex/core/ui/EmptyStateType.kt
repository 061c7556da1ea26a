package com.zenvibex.core.ui

/**
 * 空状态类型
 */
enum class EmptyStateType {
    /**
     * Each constant maps to one icon, title and description in getEmptyStateContent.
     */
    NO_SONGS,           // 没有歌曲
    NO_SEARCH_RESULTS,  // 搜索无结果
    NO_CUTS,            // 没有切割记录
    NO_SCENES,          // 没有场景
    NO_PLAYLIST,        // 播放列表为空
    GENERIC             // 通用空状态
}
