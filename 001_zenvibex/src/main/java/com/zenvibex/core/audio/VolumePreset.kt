package com.zenvibex.core.audio

/**
 * Volume presets for quick vocal/accompaniment balance.
 */
enum class VolumePreset {
    /** Both vocal and accompaniment at 100 (original recording). */
    ORIGINAL,

    /** Vocal at 0, accompaniment at 100 (pure backing track). */
    ACCOMPANIMENT,

    /** Vocal at 15, accompaniment at 100. */
    SMART_PAD,

    /** User-defined custom volumes. */
    CUSTOM,
}
