package com.zenvibex.core.audio.analysis

/**
 * Rule-based genre classifier using BPM plus features from EnergyAnalyzer.
 *
 * This is a zero-dependency, heuristic classifier — no ML libraries needed.
 * It combines BPM, energy level, beat clarity, mood, and spectral centroid
 * to assign a broad genre label with a confidence score.
 *
 * Supported genres:
 *   - electronic: medium-high energy, medium-strong beat, BPM 120-160
 *   - rock: medium-high energy, medium-strong beat, BPM 100-160, bright mood
 *   - pop: BPM 80-140, bright mood
 *   - hiphop: medium-high energy, medium-strong beat, BPM 80-120
 *   - rnb: low-medium energy, weak-medium beat, BPM 60-100, dark mood
 *   - jazz: medium energy, weak-medium beat, BPM 60-120
 *   - folk: low energy, weak-medium beat, BPM 60-100, dark mood
 *   - classical: low energy, weak beat, BPM 40-120
 *   - metal: high energy, strong beat, BPM 140+
 *   - unknown: not enough confidence
 */
class GenreClassifier {

    /**
     * confidence is a fixed constant per rule, not derived from the inputs, and "unknown" always
     * carries 0. A bpm of 0 fails every tempo range and always ends as unknown. A negative
     * centroid becomes 0.5, which passes every sc bound; classical is the only rule that ignores
     * sc.
     */
    data class GenreResult(
        val genre: String,      // e.g. "electronic", "rock", "pop", "unknown"
        val confidence: Float   // 0.0 - 1.0
    )

    /**
     * Classify a song's genre from its audio features.
     *
     * @param bpm           detected BPM (0 if unknown)
     * @param energyLevel   0=low, 1=medium, 2=high
     * @param beatClarity   0=weak, 1=medium, 2=strong
     * @param mood          0=bright/happy, 1=dark/melancholic
     * @param spectralCentroid  spectral centroid (proxy for timbral brightness), negative if unknown
     * @return GenreResult with genre label and confidence
     */
    fun classify(
        bpm: Int,
        energyLevel: Int,
        beatClarity: Int,
        mood: Int,
        spectralCentroid: Float = -1f
    ): GenreResult {
        // Default centroid to 0.5 if not available
        val sc = if (spectralCentroid < 0f) 0.5f else spectralCentroid

        // Rules are checked in order; the first matching rule wins

        // Electronic / EDM: energy + beat + 120-160 BPM
        if (bpm in 120..160 && energyLevel >= 1 && beatClarity >= 1 &&
            sc <= 0.6) {
            // Electronic claims 120-160 BPM first, so rock matches those tempos only when sc is
            // above 0.6 and otherwise needs 100-119 BPM.
            return GenreResult("electronic", 0.7f)
        }

        // Rock: energy + beat + 100-160 BPM + bright mood
        if (bpm in 100..160 && energyLevel >= 1 && beatClarity >= 1 &&
            mood == 0 && sc >= 0.3 && sc <= 0.8) {
            return GenreResult("rock", 0.65f)
        }

        // Pop: broad — BPM 80-140, bright
        if (bpm in 80..140 && energyLevel >= 0 &&
            mood == 0 && sc >= 0.3 && sc <= 0.7) {
            // energyLevel >= 0 only excludes UNANALYZED (-1). Pop runs before hip-hop, so bright
            // tracks at 80-120 BPM with sc 0.3-0.55 never reach hip-hop.
            return GenreResult("pop", 0.55f)
        }

        // R&B / Soul: slower BPM, dark mood, low-medium energy
        if (bpm in 60..100 && energyLevel <= 1 && beatClarity <= 1 &&
            mood == 1 && sc <= 0.55) {
            return GenreResult("rnb", 0.6f)
        }

        // Folk / Acoustic: low energy, dark mood, weak-medium beat
        if (bpm in 60..100 && energyLevel == 0 && beatClarity <= 1 &&
            mood == 1 && sc >= 0.3) {
            // R&B already takes these inputs when sc is 0.3-0.55, so folk is reached only with sc
            // above 0.55.
            return GenreResult("folk", 0.55f)
        }

        // Classical: low energy, very weak beat
        if (bpm in 40..120 && energyLevel == 0 && beatClarity == 0) {
            return GenreResult("classical", 0.5f)
        }

        // Jazz: medium energy, weak-medium beat
        if (bpm in 60..120 && energyLevel == 1 && beatClarity <= 1 &&
            sc >= 0.3) {
            return GenreResult("jazz", 0.45f)
        }

        // Metal: very high energy, strong beat, BPM 140+
        if (bpm >= 140 && energyLevel >= 2 && beatClarity >= 2 &&
            sc <= 0.5) {
            // Any input passing this test at 140-160 BPM has already matched electronic, so metal
            // is returned only above 160 BPM.
            return GenreResult("metal", 0.7f)
        }

        // Hip-hop: medium-high energy, medium-strong beat, BPM 80-120
        if (bpm in 80..120 && energyLevel >= 1 && beatClarity >= 1 &&
            sc <= 0.55) {
            return GenreResult("hiphop", 0.55f)
        }

        // Unknown — couldn't match any genre with enough confidence
        return GenreResult("unknown", 0.0f)
    }
}
