/*
 * Checks that VocalGenderDetector sorts synthetic voices by their fundamental. It gives 0 for a
 * 120 Hz tone, 1 for 230 Hz, 2 when both pitches share one signal, and 3 when the first array is
 * silent and only the second holds a tone. The reported median fundamental must lie within 3 Hz of
 * the tone.
 */
package com.zenvibex.core.audio.analysis

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VocalGenderTest {

    private val sampleRate = 44100

    /** A voice-like tone: the fundamental with two weaker harmonics. */
    private fun tone(f0: Double, seconds: Double) = FloatArray((sampleRate * seconds).toInt()) { n ->
        val w = 2 * PI * f0 * n / sampleRate
        (0.5 * sin(w) + 0.25 * sin(2 * w) + 0.12 * sin(3 * w)).toFloat()
    }

    @Test
    fun `male and female tones, a duet and an instrumental`() {
        val detector = VocalGenderDetector()
        val male = tone(120.0, 1.0)
        val female = tone(230.0, 1.0)

        val m = detector.detect(male, male, sampleRate)
        assertEquals(0, m.gender, "$m")
        assertTrue(abs(m.medianF0 - 120f) < 3f, "$m")
        val f = detector.detect(female, female, sampleRate)
        assertEquals(1, f.gender, "$f")
        assertTrue(abs(f.medianF0 - 230f) < 3f, "$f")

        // Half a second at each pitch, back to back, so both ranges occur in one signal.
        val duet = tone(120.0, 0.5) + tone(230.0, 0.5)
        assertEquals(2, detector.detect(duet, duet, sampleRate).gender)
        assertEquals(3, detector.detect(FloatArray(sampleRate), male, sampleRate).gender)

        // Pauses between the sung parts give no pitch of their own.
        val paused = male + FloatArray(2 * sampleRate) + male
        // The 2 s of silence is longer than the voiced parts, yet the median stays at 120 Hz, so
        // silent frames must be left out of it.
        val p = detector.detect(paused, paused, sampleRate)
        assertEquals(0, p.gender, "$p")
        assertTrue(abs(p.medianF0 - 120f) < 3f, "$p")
    }
}
