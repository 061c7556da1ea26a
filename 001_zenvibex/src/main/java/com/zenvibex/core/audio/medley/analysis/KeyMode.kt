/*
 * Separates the two modes that KeyDetector scores, one template each.
 */
package com.zenvibex.core.audio.medley.analysis

enum class KeyMode {
    MAJOR,
    MINOR
}
