package com.zenvibex.core.audio.analysis

import kotlin.math.sqrt

/**
 * 스펙트럼 플럭스(Spectral Flux) 기반 음성 개시점 검출기.
 *
 * <ul>
 *   <li>짧은 FFT + Hann 윈도우로 주파수 스펙트럼 계산</li>
 *   <li>프레임 간 양의 스펙트럼 플럭스 계산 — 각 빈 크기 증가분의 합산</li>
 *   <li>이동 중앙값(median filter)으로 동적 임계값 설정</li>
 *   <li>국소 최대값(local maxima) 중 임계값을 초과하는 피크를 개시점으로 판정</li>
 * </ul>
 */
object OnsetDetector {

    /** 기본 FFT 크기 (bin 512개 출력) */
    const val DEFAULT_FFT_SIZE = 1024

    /** 기본 프레임 이동 크기 (50% 겹침) */
    const val DEFAULT_HOP_SIZE = 512

    /** 동적 임계값 계산 윈도우 (프레임 단위) */
    const val DEFAULT_MEDIAN_WINDOW = 9

    /**
     * 임계값 승수.
     * threshold = median(odf_window) × α
     */
    const val DEFAULT_ALPHA = 1.5f

    /** 최소 이벤트 간격 (밀리초) — 50ms 이내의 연이은 검출은 병합 */
    const val REFRACTORY_MS = 50L

    /**
     * 개시점 검출 결과.
     * @param timeMs 개시점 타임스탬프 (밀리초)
     * @param strength 스펙트럼 플럭스 피크 크기 (상대적 강도, 0.0~1.0 범위로 정규화)
     */
    data class Onset(val timeMs: Long, val strength: Float)

    /**
     * PCM 데이터에서 개시점을 검출한다.
     *
     * @param pcm mono, [-1, 1] 범위 PCM 샘플
     * @param sampleRate 샘플링 레이트
     * @param fftSize FFT 크기
     * @param hopSize 프레임 이동 크기
     * @param medianWindow 중앙값 필터 윈도우 크기
     * @param alpha 임계값 계산 승수
     * @return 시간순 정렬된 개시점 목록
     */
    fun detect(
        pcm: FloatArray,
        sampleRate: Int,
        fftSize: Int = DEFAULT_FFT_SIZE,
        hopSize: Int = DEFAULT_HOP_SIZE,
        medianWindow: Int = DEFAULT_MEDIAN_WINDOW,
        alpha: Float = DEFAULT_ALPHA,
    ): List<Onset> {
        /**
         * Unusable input returns an empty list rather than throwing, so the checks below only run
         * once at least one frame fits.
         */
        if (pcm.isEmpty() || sampleRate <= 0 || pcm.size < fftSize || hopSize <= 0) {
            return emptyList()
        }

        require((fftSize and (fftSize - 1)) == 0) {
            "fftSize must be power of 2: $fftSize"
        }
        require(medianWindow > 0) { "medianWindow must be > 0: $medianWindow" }

        // 1. 프레임별 FFT 크기 스펙트럼 추출
        val magnitudes = computeMagnitudeSpectra(pcm, fftSize, hopSize)
        if (magnitudes.isEmpty()) return emptyList()

        // 2. 스펙트럼 플럭스 계산
        val flux = computeSpectralFlux(magnitudes)

        // 3. 플럭스 정규화 (최대값으로 나누기) — 최대값이 0이면 원본 유지
        val maxFlux = flux.max()
        /**
         * An all-zero flux, where no frame gains energy, is kept unscaled to avoid dividing by
         * zero. Otherwise strengths end up in 0..1.
         */
        val normalizedFlux = if (maxFlux > 0f) {
            FloatArray(flux.size) { flux[it] / maxFlux }
        } else {
            flux
        }

        // 4. 동적 임계값 계산
        val threshold = computeDynamicThresholds(normalizedFlux, medianWindow, alpha)

        // 5. 국소 최대값 탐색 + 임계값 초과 + refractory 간격 병합
        val onsetTimeStep = 1000.0 * hopSize / sampleRate
        /**
         * At 44100 Hz with hop 512, one frame is about 11.61 ms, so 50 / 11.61 truncates to 4
         * frames. The result is never below 1.
         */
        val lockOutFrames = (REFRACTORY_MS / onsetTimeStep).toLong().coerceAtLeast(1L)

        return pickPeaks(normalizedFlux, threshold, onsetTimeStep, lockOutFrames)
    }

    /**
     * 겹치는 프레임별 FFT 크기 스펙트럼(magnitude)을 계산한다.
     *
     * @return 프레임별 크기 스펙트럼 목록. 각 배열의 길이 = fftSize / 2 (양의 주파수 bin)
     */
    private fun computeMagnitudeSpectra(
        pcm: FloatArray,
        fftSize: Int,
        hopSize: Int,
    ): List<FloatArray> {
        val window = SpectralCentroid.hannWindow(fftSize)
        val fftReal = FloatArray(fftSize)
        val fftImag = FloatArray(fftSize)
        // For real input the upper half of the spectrum mirrors the lower half, so only fftSize /
        // 2 bins are kept.
        val numBins = fftSize / 2
        val result = mutableListOf<FloatArray>()

        var begin = 0
        // A trailing partial window is dropped. For example, 44100 samples give (44100 - 1024) /
        // 512 + 1 = 85 frames.
        while (begin + fftSize <= pcm.size) {
            for (i in 0 until fftSize) {
                fftReal[i] = pcm[begin + i] * window[i]
                // This is reset every frame because the shared buffers still hold the previous
                // frame's transform output.
                fftImag[i] = 0f
            }
            SpectralCentroid.fft(fftReal, fftImag)
            val mag = FloatArray(numBins) { bin ->
                sqrt(fftReal[bin] * fftReal[bin] + fftImag[bin] * fftImag[bin])
            }
            result.add(mag)
            begin += hopSize
        }
        return result
    }

    /**
     * 프레임 간 양의 스펙트럼 플럭스를 계산한다.
     * 
     * SF(n) = Σ H[|X(n,k)| - |X(n-1,k)|]
     * 
     * H(x) = max(0, x)  — 스펙트럼 에너지 증가분만 추출 (Half-wave rectification).
     * 
     * @return 각 프레임의 플럭스 값. 첫 프레임은 0.
     */
    private fun computeSpectralFlux(magnitudes: List<FloatArray>): FloatArray {
        if (magnitudes.size < 2) return FloatArray(magnitudes.size)

        val flux = FloatArray(magnitudes.size)
        flux[0] = 0f // 첫 프레임은 이전 프레임이 없으므로 0

        for (n in 1 until magnitudes.size) {
            val curr = magnitudes[n]
            val prev = magnitudes[n - 1]
            var sum = 0f
            for (k in curr.indices) {
                val diff = curr[k] - prev[k]
                if (diff > 0f) sum += diff // Half-wave rectification
            }
            flux[n] = sum
        }
        return flux
    }

    /**
     * 이동 중앙값(moving median) 기반 동적 임계값을 계산한다.
     *
     * threshold[i] = median(flux[i - medianWindow/2 .. i + medianWindow/2]) × alpha
     * (배열 경계에서는 윈도우가 잘린다.)
     */
    private fun computeDynamicThresholds(
        flux: FloatArray,
        medianWindow: Int,
        alpha: Float,
    ): FloatArray {
        val thresholds = FloatArray(flux.size)
        val halfWin = medianWindow / 2

        for (i in flux.indices) {
            // Edge windows are truncated, so near the ends the median covers fewer frames. An even
            // medianWindow still spans medianWindow + 1 frames.
            val start = maxOf(0, i - halfWin)
            val end = minOf(flux.size - 1, i + halfWin)
            val window = flux.copyOfRange(start, end + 1)
            val med = median(window)
            thresholds[i] = med * alpha
        }
        return thresholds
    }

    /**
     * 국소 최대값 중 임계값을 초과하는 피크를 추출한다.
     *
     * refractory 간격 안에 있는 후보들은 강도가 가장 큰 하나로 병합한다.
     */
    private fun pickPeaks(
        flux: FloatArray,
        threshold: FloatArray,
        onsetTimeStep: Double,
        refractoryFrames: Long,
    ): List<Onset> {
        // A candidate needs a strict rise and a non-strict fall, so a flat top reports its first
        // frame. The first and last frames are never candidates, and timestamps are truncated to
        // whole ms.
        val onsets = mutableListOf<Onset>()

        // 임계값 초과 + 국소 최대값 후보 수집
        val candidates = (1 until flux.size - 1)
            .filter { flux[it] > flux[it - 1] && flux[it] >= flux[it + 1] && flux[it] > threshold[it] }
            .map { Onset((it * onsetTimeStep).toLong(), flux[it]) }
            .toMutableList()

        if (candidates.isEmpty()) return emptyList()

        // refractory 간격 내 다중 후보 → 강도가 가장 큰 것만 선택
        val refractoryMs = refractoryFrames * onsetTimeStep
        // This is the whole-frame lock-out in ms, about 46.4 ms by default rather than exactly 50.
        var i = 0
        while (i < candidates.size) {
            var best = candidates[i]
            var j = i + 1
            // Distance is measured from the current best, so taking a stronger later candidate
            // extends the group's reach.
            while (j < candidates.size && (candidates[j].timeMs - best.timeMs) < refractoryMs) {
                if (candidates[j].strength > best.strength) best = candidates[j]
                j++
            }
            onsets.add(best)
            i = j
        }
        return onsets
    }

    /**
     * 배열의 중앙값을 계산한다.
     */
    private fun median(values: FloatArray): Float {
        if (values.isEmpty()) return 0f
        val sorted = values.copyOf().also { it.sort() }
        val size = sorted.size
        return if (size % 2 == 1) {
            sorted[size / 2]
        } else {
            (sorted[size / 2 - 1] + sorted[size / 2]) / 2f
        }
    }
}
