/*
 * Maps a file path to AUDIO or VIDEO by its lowercased extension.
 */
package com.zenvibex.core.model

object MediaKind {
    const val AUDIO = 0
    const val VIDEO = 1

    val VIDEO_EXTENSIONS = setOf("mp4")

    fun fromPath(path: String): Int {
        // A path with no dot gets an empty extension, so it counts as AUDIO.
        val ext = path.substringAfterLast('.', "").lowercase()
        return if (ext in VIDEO_EXTENSIONS) VIDEO else AUDIO
    }
}
