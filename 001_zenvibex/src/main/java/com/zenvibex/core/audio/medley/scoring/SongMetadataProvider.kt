/*
 * Every method has a default body, so an implementer overrides only the metadata it can supply.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.MusicKey
import com.zenvibex.core.model.Song

/**
 * 歌曲元数据提供者接口
 * 用于获取流派、年代、性别、调性等额外信息
 */
interface SongMetadataProvider {
    fun genre(song: Song): String? = null

    /**
     * The default returns -1 rather than null.
     */
    fun year(song: Song): Int? = -1

    fun gender(song: Song): String? = null

    fun musicKey(song: Song): MusicKey? = null
}
