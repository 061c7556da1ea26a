/*
 * Serializable value holding two tempos, a matched BPM and a residual error.
 */
package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

@Serializable
data class BpmMatchResult(
    val tempoA: Float,
    val tempoB: Float,
    val matchedBpm: Float,
    val residualError: Float
)
