/*
 * Maps each of the twelve pitch-class roots to its semitone offset above C, from 0 to 11.
 */
package com.zenvibex.core.audio.medley.analysis

/**
 * The twelve key roots in semitone order from C, so a root's ordinal equals its [semitone].
 */
enum class KeyRoot(val semitone: Int) {
    C(0),
    C_SHARP(1),
    D(2),
    D_SHARP(3),
    E(4),
    F(5),
    F_SHARP(6),
    G(7),
    G_SHARP(8),
    A(9),
    A_SHARP(10),
    B(11)
}
