package com.zenvibex.core.data.network

import kotlinx.serialization.Serializable

/**
 * One item of the LRCLIB search response; keys the client does not read are ignored.
 */
@Serializable
data class LrcLibSearchItem(
    val trackName: String? = null,
    val artistName: String? = null,
    val instrumental: Boolean = false,
    val syncedLyrics: String? = null
)
