package com.zenvibex.core.audio.medley.scoring

/**
 * Puntuacion multifactor.
 *
 * Incluye una descomposicion detallada de los factores considerados.
 *
 * @property overallScore Puntuacion final.
 * @property bpmScore Similaridad de tempo.
 * @property keyScore Compatibilidad armonica.
 * @property energyScore Continuidad de energia.
 * @property spectralScore Color espectral / timbre.
 * @property lyricCoherenceScore Coherencia tematica de letras.
 * @property narrativeArcScore Arco narrativo del medley.
 * @property genreScore Similitud genero/artista.
 * @property vocalGenderScore Balance de genero vocal.
 * @property breakdown Mapa key-label -> score individual.
 */
data class MultiFactorScore(
    val overallScore: Float,
    val bpmScore: Float,
    val keyScore: Float,
    val energyScore: Float,
    val spectralScore: Float = 0f,
    val lyricCoherenceScore: Float = 0f,
    val narrativeArcScore: Float = 0f,
    val genreScore: Float = 0f,
    val vocalGenderScore: Float = 0f,
    val breakdown: Map<String, Float>
)
