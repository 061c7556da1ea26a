/*
 * Checks the effect chain, the reverb presets and the Sonic speed change, measuring the signals
 * rather than comparing exact samples. An empty chain passes its input through, only enabled
 * effects run, and a disabled reverb reports OFF. Reverb tails are compared by the energy of the
 * impulse response after 200 ms. Speed changes are judged by output length and by the RMS of the
 * quietest 10 ms window.
 */
package com.zenvibex.core.audio.effect

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EffectsTest {

    /**
     * Sum of squared samples over [from, to), added as Double so that long sums keep their
     * precision.
     */
    private fun energy(pcm: FloatArray, from: Int, to: Int) = (from until to).sumOf { (pcm[it] * pcm[it]).toDouble() }

    @Test
    fun `a chain runs its enabled effects and the reverb presets ring for different lengths`() {
        val impulse = FloatArray(24000).also { it[0] = 1f } // 0.5 s at the reverb's 48 kHz
        val chain = EffectChain()
        // An empty chain returns the same array instance, not a copy.
        assertSame(impulse, chain.process(impulse))

        val hall = ReverbEffect().apply { setPreset(ReverbPreset.HALL) }
        val off = ReverbEffect().apply { setPreset(ReverbPreset.ROOM); isEnabled = false }
        chain.add(hall)
        chain.add(off)
        val wet = chain.process(impulse)
        // The output equals that of a fresh hall reverb alone, so the disabled room reverb added
        // nothing.
        assertContentEquals(ReverbEffect().apply { setPreset(ReverbPreset.HALL) }.process(impulse), wet)
        assertEquals(ReverbPreset.OFF, off.currentPreset.value)

        // Energy after the first 200 ms: the hall rings longest, the metal plate shortest.
        val late = listOf(ReverbPreset.HALL, ReverbPreset.ROOM, ReverbPreset.METAL).map { preset ->
            energy(ReverbEffect().apply { setPreset(preset) }.process(impulse), 9600, impulse.size)
        }
        // 9600 samples is 200 ms at 48 kHz. The strict order hall > room > metal > 0 also requires
        // every preset to leave some tail.
        assertTrue(late[0] > late[1] && late[1] > late[2] && late[2] > 0.0, "$late")
        assertSame(impulse, ReverbEffect().apply { setPreset(ReverbPreset.OFF) }.process(impulse))
    }

    @Test
    fun `changeSpeed scales the length and keeps the level throughout`() {
        val random = Random(7)
        val noise = FloatArray(8192 * 10 + 1000) { random.nextFloat() - 0.5f }
        val level = sqrt(energy(noise, 0, noise.size) / noise.size)
        for (speed in listOf(0.85f, 1.15f)) {
            val out = Sonic.changeSpeed(noise, speed)
            // Expected lengths are about 1.18 times the input at 0.85 and about 0.87 times at
            // 1.15. The output may miss these by fewer than 8192 samples.
            assertTrue(abs(out.size - noise.size / speed) < 8192, "speed $speed: ${out.size} samples")
            // 10 ms windows at 44.1 kHz; a crossfade through silence falls far below half the level
            val window = 441
            val quietest = (0 until out.size / window).minOf { w -> sqrt(energy(out, w * window, (w + 1) * window) / window) }
            assertTrue(quietest > 0.5 * level, "speed $speed: quietest window ${quietest / level} of the level")
        }
        // At speed 1.0 the input array itself comes back.
        assertSame(noise, Sonic.changeSpeed(noise, 1.0f))
    }
}
