/*
 * Integer codes for two moods, cheerful and melancholy.
 */
package com.zenvibex.core.model

object Mood {
    const val CHEERFUL = 0
    const val MELANCHOLY = 1
}
