package com.zenvibex.core.audio.effect

class EffectChain : AudioEffect {
    private val effects = mutableListOf<AudioEffect>()
    private var _enabled = true

    fun add(effect: AudioEffect) {
        effects.add(effect)
    }

    fun add(index: Int, effect: AudioEffect) {
        // Indexes outside 0..size are silently ignored; size itself appends at the end.
        if (index in 0..effects.size) {
            effects.add(index, effect)
        }
    }

    fun remove(effect: AudioEffect): Boolean = effects.remove(effect)

    /**
     * Returns a snapshot, so callers cannot alter the chain through it.
     */
    fun getEffects(): List<AudioEffect> = effects.toList()

    fun clear() {
        effects.clear()
    }

    fun <T : AudioEffect> find(effectClass: Class<T>): T? =
        effects.firstOrNull { effectClass.isInstance(it) } as? T

    override var isEnabled: Boolean
        get() = _enabled
        set(value) { _enabled = value }

    override fun reset() {
        effects.forEach { it.reset() }
    }

    override fun process(input: FloatArray): FloatArray {
        // A disabled or empty chain hands back the same input array.
        if (!_enabled || effects.isEmpty()) return input

        var buffer = input
        // Each enabled effect receives the previous one's output, so insertion order is processing
        // order.
        for (effect in effects) {
            if (effect.isEnabled) {
                buffer = effect.process(buffer)
            }
        }
        return buffer
    }
}
