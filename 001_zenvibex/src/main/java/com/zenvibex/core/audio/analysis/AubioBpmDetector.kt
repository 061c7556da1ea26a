package com.zenvibex.core.audio.analysis

import kotlin.math.min

/**
 * YIN Algorithm-basierte BPM-Erkennung aus PCM-Audiodaten.
 *
 * YIN ist ein Autokorrelations-Algorithmus auf Basis einer
 * normalisierten Differenzfunktion.
 *
 * Algorithmus:
 * 1. Berechne Differenzfunktion für alle möglichen Perioden
 * 2. Normalisiere die Differenzfunktion (cumulative mean normalized difference)
 * 3. Finde ab dem ersten Minimum unter einer Schwelle das tiefste lokale Minimum
 * 4. Interpoliere parabolisch für sub-Sample-Genauigkeit
 * 5. Konvertiere die Periode in BPM
 *
 * Reine Kotlin-Implementierung ohne native Abhängigkeiten.
 */
class AubioBpmDetector {

    companion object {
        /** Minimale erkennbare BPM */
        private const val BPM_MIN = 40

        /** Maximale erkennbare BPM */
        private const val BPM_MAX = 220

        /** BPM-Wert bei nicht erkannter Geschwindigkeit */
        const val BPM_UNKNOWN = -1

        /** Standard-Samplerate für PCM-Analyse */
        private const val DEFAULT_SAMPLE_RATE = 44100

        /**
         * Analyse-Fenster in Sekunden.
         * Es wird nur der Anfang der Daten analysiert.
         */
        private const val ANALYSIS_WINDOW_SEC = 3.0

        /**
         * YIN-Schwelle: Ab dem ersten lokalen Minimum unter diesem Wert wird gesucht.
         */
        private const val YIN_THRESHOLD = 0.15f

        /**
         * Minimale Konfidenz, ab der ein Ergebnis als zuverlässig gilt.
         */
        private const val MIN_CONFIDENCE = 0.6f
    }

    /**
     * Ergebnis der BPM-Erkennung.
     */
    data class BpmResult(
        val bpm: Int,
        val confidence: Float
    ) {
        val isReliable: Boolean get() = confidence >= MIN_CONFIDENCE
    }

    /**
     * Erkennt die BPM aus den gegebenen PCM-Audiodaten.
     *
     * @param pcmData PCM-Daten als Float-Array (mono, normalisiert -1.0 bis 1.0)
     * @param sampleRate Abtastrate der PCM-Daten (Standard: 44100)
     * @return Erkannte BPM oder BPM_UNKNOWN bei nicht erkannter Geschwindigkeit
     */
    fun detect(pcmData: FloatArray, sampleRate: Int = DEFAULT_SAMPLE_RATE): Int {
        return detectDetailed(pcmData, sampleRate).bpm
    }

    /**
     * Erkennt die BPM und gibt zusätzliche Informationen zurück.
     *
     * @param pcmData PCM-Daten als Float-Array (mono)
     * @param sampleRate Abtastrate
     * @return [BpmResult] mit BPM und Konfidenz
     */
    fun detectDetailed(pcmData: FloatArray, sampleRate: Int): BpmResult {
        // Mindestens eine halbe Sekunde Daten benötigt
        if (pcmData.size < sampleRate / 2) {
            return BpmResult(BPM_UNKNOWN, 0f)
        }

        // Any exception from the analysis is reported as unknown tempo with zero confidence
        // instead of reaching the caller.
        return try {
            detectYin(pcmData, sampleRate)
        } catch (_: Exception) {
            BpmResult(BPM_UNKNOWN, 0f)
        }
    }

    /**
     * Only the first ANALYSIS_WINDOW_SEC seconds are searched, so at 44100 Hz at most 132300
     * samples are used however long the input is.
     */
    private fun detectYin(data: FloatArray, sampleRate: Int): BpmResult {
        // Nur einen Teil der Daten analysieren
        val windowSize = min(data.size, (sampleRate * ANALYSIS_WINDOW_SEC).toInt())
        val analysisData = data.copyOfRange(0, windowSize)

        // Verzögerungsbereich berechnen
        val minLag = (sampleRate * 60 / BPM_MAX).coerceAtLeast(2)
        // Capping at half the window makes every lag compare at least half the window. At 44100 Hz
        // minLag is 12027, so under 24054 samples the size below goes negative, FloatArray throws,
        // and detectDetailed returns unknown.
        val maxLag = (sampleRate * 60 / BPM_MIN).coerceAtMost(windowSize / 2)

        // Schritt 1: Differenzfunktion berechnen
        val diff = FloatArray(maxLag - minLag + 1)
        for (tau in minLag..maxLag) {
            var sum = 0f
            var count = 0
            for (i in 0 until analysisData.size - tau) {
                val delta = analysisData[i] - analysisData[i + tau]
                sum += delta * delta
                count++
            }
            diff[tau - minLag] = if (count > 0) sum / count else Float.MAX_VALUE
        }

        if (diff[0] <= 0f) return BpmResult(BPM_UNKNOWN, 0f)

        // Schritt 2: Kumulative Mittelung normalisieren
        val normalizedDiff = FloatArray(diff.size)
        // The running sum leaves out diff[0], so at i = 1 the value is always 2 when diff[1] is
        // positive.
        normalizedDiff[0] = 1f

        var cumulativeSum = 0f
        for (i in 1 until diff.size) {
            cumulativeSum += diff[i]
            normalizedDiff[i] = if (cumulativeSum > 0f) {
                diff[i] * (i + 1) / cumulativeSum
            } else {
                Float.MAX_VALUE
            }
        }

        // Schritt 3: Ab dem ersten Minimum unter der Schwelle das tiefste lokale Minimum finden
        var bestTau = -1
        var bestValue = Float.MAX_VALUE
        var foundBelowThreshold = false

        // A minimum must fall strictly from the left but may equal the right, so the first point
        // of a flat stretch counts. The two end points are never candidates.
        for (i in 1 until normalizedDiff.size - 1) {
            if (normalizedDiff[i] < normalizedDiff[i - 1] &&
                normalizedDiff[i] <= normalizedDiff[i + 1]
            ) {
                if (!foundBelowThreshold && normalizedDiff[i] < YIN_THRESHOLD) {
                    foundBelowThreshold = true
                }
                // Minima before the first one under the threshold are ignored. Later ones win only
                // if they are lower still, even above the threshold.
                if (foundBelowThreshold && normalizedDiff[i] < bestValue) {
                    bestValue = normalizedDiff[i]
                    bestTau = i
                }
            }
        }

        // Falls kein Minimum unter der Schwelle gefunden, globales Minimum verwenden
        if (bestTau < 0) {
            // bestValue is still Float.MAX_VALUE here, so this takes the lowest interior minimum
            // anywhere.
            for (i in 1 until normalizedDiff.size - 1) {
                if (normalizedDiff[i] < normalizedDiff[i - 1] &&
                    normalizedDiff[i] <= normalizedDiff[i + 1]
                ) {
                    if (normalizedDiff[i] < bestValue) {
                        bestValue = normalizedDiff[i]
                        bestTau = i
                    }
                }
            }
        }

        // A curve with no interior minimum, such as a steadily rising or falling one, yields
        // unknown.
        if (bestTau < 0) return BpmResult(BPM_UNKNOWN, 0f)

        // Schritt 4: Parabolische Interpolation für sub-Sample-Genauigkeit
        val betterTau = parabolicInterpolation(normalizedDiff, bestTau)

        // Schritt 5: Konvertiere Verzögerung in BPM
        val actualTau = betterTau + minLag
        // Index 0 of every array is lag minLag. For example, actualTau 22050 at 44100 Hz is a 0.5
        // s period, which gives 120 BPM.
        val bpmFloat = 60f / (actualTau / sampleRate)
        val bpmInt = bpmFloat.toInt().coerceIn(BPM_MIN, BPM_MAX)

        // Konfidenz basierend auf Minimum-Tiefe und Klarheit
        val confidence = computeConfidence(normalizedDiff, bestTau, bestValue)

        return BpmResult(bpmInt, confidence)
    }

    /**
     * Parabolische Interpolation um einen Peak-Index für sub-Sample-Genauigkeit.
     */
    private fun parabolicInterpolation(data: FloatArray, peakIndex: Int): Float {
        if (peakIndex <= 0 || peakIndex >= data.size - 1) {
            return peakIndex.toFloat()
        }

        val y0 = data[peakIndex - 1]
        val y1 = data[peakIndex]
        val y2 = data[peakIndex + 1]

        val denom = 2f * (y0 - 2f * y1 + y2)
        if (denom == 0f) return peakIndex.toFloat()

        val delta = (y0 - y2) / denom
        // The shift is clamped to half a sample so the estimate stays between the neighbours of
        // the chosen lag.
        return peakIndex.toFloat() + delta.coerceIn(-0.5f, 0.5f)
    }

    /**
     * Berechnet Konfidenz basierend auf Minimum-Tiefe und Klarheit.
     */
    private fun computeConfidence(normalizedDiff: FloatArray, bestTau: Int, bestValue: Float): Float {
        if (bestTau < 0 || bestValue <= 0f) return 0f

        // Tiefe des Minimums: je tiefer, desto besser
        val depthConfidence = (1f - bestValue / YIN_THRESHOLD).coerceIn(0f, 1f)

        // Klarheit: Unterscheidung zum umgebenden Bereich
        val clarityConfidence = computeClarity(normalizedDiff, bestTau)

        // For example, depth 0.5 and clarity 1 give 0.5 * 0.6 + 1 * 0.4 = 0.7.
        return (depthConfidence * 0.6f + clarityConfidence * 0.4f).coerceIn(0f, 1f)
    }

    /**
     * Berechnet Klarheit: Wie stark unterscheidet sich das Minimum vom Rest?
     */
    private fun computeClarity(data: FloatArray, bestTau: Int): Float {
        // Looks at up to 11 points around the minimum. Clarity is 1 when the minimum is the lowest
        // point there, for example max 2, min 0.1, value 0.1.
        val localRange = 5
        val start = maxOf(0, bestTau - localRange)
        val end = minOf(data.size - 1, bestTau + localRange)

        var maxVal = 0f
        var minVal = Float.MAX_VALUE
        for (i in start..end) {
            maxVal = maxOf(maxVal, data[i])
            minVal = minOf(minVal, data[i])
        }

        val range = maxVal - minVal
        return if (range > 0f) (maxVal - data[bestTau]) / range else 0f
    }
}
