package com.zenvibex.core.audio.medley.segmenter

/**
 * 歌词边界搜索方向
 */
enum class SearchDirection {
    /** 向前搜索：找到第一个 >= targetMs 的行边界 */
    FORWARD,
    /** 向后搜索：找到最后一个 <= targetMs 的行边界 */
    BACKWARD,
    /** 最近搜索：找到与 targetMs 距离最小的行边界 */
    NEAREST
}
