package com.zenvibex.core.audio.effect

interface AudioEffect {
    var isEnabled: Boolean
    /**
     * Shown implementations return the input array itself when bypassed, not a copy.
     */
    fun process(input: FloatArray): FloatArray
    fun reset()
}
