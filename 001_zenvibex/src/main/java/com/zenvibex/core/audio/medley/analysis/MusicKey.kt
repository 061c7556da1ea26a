/*
 * Pairs a root with a mode and maps the pair to a wheel position from 1 to 12.
 */
package com.zenvibex.core.audio.medley.analysis

data class MusicKey(
    val root: KeyRoot,
    val mode: KeyMode
) {
    /**
     * A minor key first shifts its root up three semitones. An effective root of 0 gives index 0,
     * so position 8.
     */
    val camelotPosition: Int get() {
        val effectiveRoot = if (mode == KeyMode.MAJOR) {
            root.semitone
        } else {
            (root.semitone + 3) % 12
        }
        val idx = CIRCLE_OF_FIFTHS_INDEX.indexOf(effectiveRoot)
        return ((idx + 7) % 12) + 1
    }
}
