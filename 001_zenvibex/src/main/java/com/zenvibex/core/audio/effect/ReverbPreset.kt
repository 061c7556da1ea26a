package com.zenvibex.core.audio.effect

/**
 * OFF disables the reverb; each other preset sets its own delays and mix.
 */
enum class ReverbPreset { OFF, HALL, ROOM, METAL }
