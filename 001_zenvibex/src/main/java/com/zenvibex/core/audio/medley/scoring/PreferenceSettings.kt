package com.zenvibex.core.audio.medley.scoring

/**
 * Settings for preference adaptation
 */
data class PreferenceSettings(
    val skipWeight: Float = 0.3f,
    val playWeight: Float = 0.1f,
    val decayFactor: Float = 0.95f,
    val maxHistorySize: Int = 1000
)
